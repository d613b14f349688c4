/*
 * Carries the inputs of one request: the two tokens go to the MissionCommonRequestParam
 * constructor, and the package, category, product and user ids are set only here, with no setters,
 * and read back through getters.
 */
package com.cyvoria.eReader.data;

public class AudioInfoRequestParam extends MissionCommonRequestParam {
    private String packageId;
    private String categoryId;
    private String productId;
    private String userId;

    public AudioInfoRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String packageId, String categoryId, String productId, String userId) {
        super(X_CSRF_TOKEN, X_AUTH_TOKEN);
        this.packageId = packageId;
        this.categoryId = categoryId;
        this.productId = productId;
        this.userId = userId;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getProductId() {
        return productId;
    }

    public String getUserId() {
        return userId;
    }
}

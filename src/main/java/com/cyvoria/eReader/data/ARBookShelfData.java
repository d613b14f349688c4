/*
 * Describes one book shelf entry in mutable public fields. Its flags are kept as "0"/"1" strings
 * rather than booleans, and clone gives an independent copy.
 */
package com.cyvoria.eReader.data;

public class ARBookShelfData {

    public String packageId;
    public String categoryId;
    public String bookId;
    public String bookName;
    public String coverUrl;
    public String hasArImages = "0"; // 1.有  0.无
    public String downloaded = "0"; // 1.已下載  0.未下載
    public String categoryName = "";
    public String direction = "0";

    public ARBookShelfData(String packageId, String categoryId, String bookId, String bookName, String coverUrl){
        this.packageId = packageId;
        this.categoryId = categoryId;
        this.bookId = bookId;
        this.bookName = bookName;
        this.coverUrl = coverUrl;
    }

    @Override
    public ARBookShelfData clone() {
        ARBookShelfData data = new ARBookShelfData(packageId,categoryId,bookId,bookName,coverUrl);
        data.hasArImages = this.hasArImages;
        data.downloaded = this.downloaded;
        data.categoryName = this.categoryName;
        data.direction = this.direction;
        return data;
    }
}

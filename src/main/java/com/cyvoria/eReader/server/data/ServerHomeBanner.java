/*
 * Holds one home banner's public string fields; clone copies all five into a new instance without
 * calling super.clone, so the class need not be Cloneable.
 */
package com.cyvoria.eReader.server.data;

public class ServerHomeBanner {
    public String id;
    public String url;
    public String title;
    public String device;
    public String image;

    @Override
    public ServerHomeBanner clone() {
        ServerHomeBanner banner = new ServerHomeBanner();
        banner.id = this.id;
        banner.url = this.url;
        banner.title = this.title;
        banner.device = this.device;
        banner.image = this.image;

        return banner;
    }
}

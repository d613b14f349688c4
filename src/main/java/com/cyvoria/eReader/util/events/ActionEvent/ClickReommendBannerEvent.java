/*
 * Carries the id, title and type of a clicked banner in public fields, which the constructor sets
 * and any holder can change.
 */
package com.cyvoria.eReader.util.events.ActionEvent;

public class ClickReommendBannerEvent
{
	public String bannerId;
	public String bannerTitle;
	public String bannerType;
	
	public ClickReommendBannerEvent(String bannerId, String bannerTitle, String bannerType)
	{
		super();
		this.bannerId = bannerId;
		this.bannerTitle = bannerTitle;
		this.bannerType = bannerType;
	}
}

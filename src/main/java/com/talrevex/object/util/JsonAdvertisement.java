/*
 * Turns the server's JSON reply into a list of Item_Advertisement, one per element of the data
 * array, copying each field by its key through JsonUtil.checkValue.
 */
package com.talrevex.object.util;

import com.project.util.json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAdvertisement {
	
	/**
	 * Never returns null: content that fails to parse, or a data array that checkArrayValue
	 * returns as null, gives an empty list, and an error partway through keeps the items built
	 * before it.
	 */
	public List<Item_Advertisement> getListData (String content) {
		List<Item_Advertisement> list = new ArrayList<Item_Advertisement>();
		JsonUtil util = new JsonUtil();
		try {
            JSONObject object = new JSONObject(content);
            JSONArray array = util.checkArrayValue(object, "data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject temp = array.getJSONObject(i);
                    Item_Advertisement item = new Item_Advertisement();
                    
                    item.code = util.checkValue(temp, "code");
                    item.type = util.checkValue(temp, "type");
                    item.name = util.checkValue(temp, "name");
                    item.adCode = util.checkValue(temp, "adCode");
                    item.materialType = util.checkValue(temp, "materialType");
                    item.title = util.checkValue(temp, "title");
                    item.images1 = util.checkValue(temp, "images1");
                    item.link = util.checkValue(temp, "link");
                    item.link1 = util.checkValue(temp, "link1");
                    item.images2 = util.checkValue(temp, "images2");
                    item.closeTime = util.checkValue(temp, "closeTime");
                    item.weight = util.checkValue(temp, "weight");
                    // An empty repeatFlag becomes "0", so Init_AdZipperVideoView treats that ad as
                    // playable every time rather than once per day.
                    if ("".equals(util.checkValue(temp, "repeatFlag"))) {
                    	item.repeatFlag = "0";
                    } else {
                    	item.repeatFlag = util.checkValue(temp, "repeatFlag");
                    }
                    item.mute = util.checkValue(temp, "mute");
                    item.adId = util.checkValue(temp, "adId");
                    item.adPage = util.checkValue(temp, "adPage");


                    list.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		return list;
	}
}

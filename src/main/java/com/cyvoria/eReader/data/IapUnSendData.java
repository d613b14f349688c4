/*
 * Stores an item id and token pair and turns lists of them into one delimited string and back. Two
 * entries match only when both item id and token are equal; errorMsg is never compared or
 * serialised. ListAddData and ListDelData change the given list in place, or a new one when it is
 * null, and use IsExistsList and GetDataPosition to avoid duplicates and to find what to remove.
 */
package com.cyvoria.eReader.data;

import java.util.ArrayList;
import java.util.List;

public class IapUnSendData {
    public String itemId;
    public String token;
    public String errorMsg;

    public IapUnSendData(String itemId, String token) {
        this.itemId = itemId;
        this.token = token;
    }

    public IapUnSendData(String itemId, String token, String errorMsg) {
        this.itemId = itemId;
        this.token = token;
        this.errorMsg = errorMsg;
    }

    /**
     * Returns the given list, or a new one, with newData appended only when both its fields are
     * non-empty and no equal entry exists, so adding equal data twice leaves one copy.
     */
    public static List<IapUnSendData> ListAddData(IapUnSendData newData, List<IapUnSendData> orignData) {
        if (null == orignData) {
            orignData = new ArrayList<IapUnSendData>();
        }
        if (null != newData.itemId && 0 != newData.itemId.length() && null != newData.token && 0 != newData.token.length()) {
            if (!IsExistsList(newData, orignData)) {
                orignData.add(newData);
            }
        }
        return orignData;
    }

    /**
     * Removes the first equal entry; with no match, or an empty field in newData, the list comes
     * back unchanged.
     */
    public static List<IapUnSendData> ListDelData(IapUnSendData newData, List<IapUnSendData> orignData) {
        if (null == orignData) {
            orignData = new ArrayList<IapUnSendData>();
        }
        if (null != newData.itemId && 0 != newData.itemId.length() && null != newData.token && 0 != newData.token.length()) {
            if (IsExistsList(newData, orignData)) {
                int idx = GetDataPosition(newData, orignData);
                if (0 <= idx) {
                    orignData.remove(idx);
                }
            }
        }
        return orignData;
    }

    public static final String cutStrIapToken = ",IAP_TOKEN=";

    /**
     * split drops trailing empty parts, so "b1,IAP_TOKEN=" gives one part and yields null, as does
     * a token that itself contains the separator and gives three parts.
     */
    public static IapUnSendData StringToData(String data) {
        IapUnSendData rtnData = null;
        if (null != data && 0 != data.length()) {
            String[] ary = data.split(cutStrIapToken);
            if (2 == ary.length) {
                rtnData = new IapUnSendData(ary[0], ary[1]);
            }
        }
        return rtnData;
    }

    /**
     * Returns null, not a string, when either field is null or empty.
     */
    public static String DataToString(IapUnSendData data) {
        String rtnData = null;
        if (null != data.itemId && 0 != data.itemId.length() && null != data.token && 0 != data.token.length()) {
            rtnData = data.itemId + cutStrIapToken + data.token;
        }
        return rtnData;
    }

    public static final String cutStrIapRow = ",IAP_ROW=";

    /**
     * "b1,IAP_TOKEN=t1,IAP_ROW=b2,IAP_TOKEN=t2" yields two entries; rows that do not parse are
     * skipped, and a result with no entries becomes null rather than an empty list.
     */
    public static List<IapUnSendData> StringToList(String data) {
        List<IapUnSendData> rtnData = null;
        if (null != data && 0 != data.length()) {
            String[] strs = data.split(cutStrIapRow);
            rtnData = new ArrayList<IapUnSendData>();
            for (int i = 0; i < strs.length; i++) {
                IapUnSendData iud = StringToData(strs[i]);
                if (null != iud) {
                    rtnData.add(iud);
                }
            }
            if (0 >= rtnData.size()) {
                rtnData = null;
            }
        }

        return rtnData;
    }

    public static String ListToString(List<IapUnSendData> data) {
        String rtnData = null;
        if (null != data && 0 != data.size()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < data.size(); i++) {
                String tmpstr = DataToString(data.get(i));
                if (null != tmpstr) {
                    // The separator goes before each kept entry except the first, so skipped
                    // entries leave no doubled separators.
                    builder.append(0 < builder.length() ? cutStrIapRow : "");
                    builder.append(tmpstr);
                }
            }
            if (0 < builder.length()) {
                rtnData = builder.toString();
            }
        }
        return rtnData;
    }

    /**
     * Gives the index of the first equal entry, -1 when a non-empty list has no match, and -2 when
     * newData has a null or empty field or the list is null or empty.
     */
    public static int GetDataPosition(IapUnSendData newData, List<IapUnSendData> orignData) {
        int rtn = -2;
        if (null != newData && null != newData.itemId && 0 != newData.itemId.length() && null != newData.token && 0 != newData.token.length() &&
                null != orignData && 0 != orignData.size()) {
            for (int idx = 0; idx < orignData.size(); idx++) {
                IapUnSendData tmpuis = orignData.get(idx);
                if (isSameData(newData, tmpuis)) {
                    rtn = idx;
                    break;
                }
            }
            if (0 > rtn) {
                rtn = -1;
            }
        }
        return rtn;
    }

    public static boolean IsExistsList(IapUnSendData newData, List<IapUnSendData> orignData) {
        // Starts true, so data with a missing field counts as present and ListAddData skips it.
        boolean rtn = true;
        if (null != newData && null != newData.itemId && 0 != newData.itemId.length() &&
                null != newData.token && 0 != newData.token.length()) {
            rtn = false;
            if (null != orignData && 0 < orignData.size()) {
                for (int idx = 0; idx < orignData.size(); idx++) {
                    IapUnSendData tmpuis = orignData.get(idx);
                    if (isSameData(newData, tmpuis)) {
                        rtn = true;
                        break;
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * Calls equals on compData1's fields, so those two must not be null.
     */
    public static boolean isSameData(IapUnSendData compData1, IapUnSendData compData2) {
        boolean rtn = false;
        if (compData1.itemId.equals(compData2.itemId) && compData1.token.equals(compData2.token)) {
            rtn = true;
        }
        return rtn;
    }
}

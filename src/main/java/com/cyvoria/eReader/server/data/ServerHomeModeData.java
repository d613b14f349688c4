/*
 * Models a response made of an int code, a message and a list of HomeMode entries. Each entry may
 * carry SpecialZoneCategory items, and all three types are Parcelable so they can be passed
 * between Android components. getProcessedPkgIds and hasModelType only read the list, while
 * filterAndSortData builds a new instance holding the matching entries and then sorts that new
 * list with sortDataByPriority. Priority and cat_id arrive as strings and are parsed to int for
 * ordering, with blank or non-numeric values counted as 0. Each writeToParcel writes fields in the
 * same order its Parcel constructor reads them, and the two must stay in step.
 */
package com.cyvoria.eReader.server.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 首页模式信息数据模型
 *
 * 使用示例：
 * 1. 获取所有 home_mode_set 数据的产品ID：
 *    List<String> pkgIds = data.getProcessedPkgIds("home_mode_set");
 *
 * 2. 获取所有 specific_b2c 数据（model_member + pkg_id 组装）：
 *    List<String> b2cData = data.getProcessedPkgIds("specific_b2c");
 *
 * 3. 检查某个 model_type 是否存在：
 *    boolean hasSegment = data.hasModelType("home_mode_segment");
 *
 * 4. 过滤并排序数据：
 *    ServerHomeModeData filteredData = data.filterAndSortData("home_mode_set", "11D8", null);
 *
 */
public class ServerHomeModeData implements Parcelable {

    @SerializedName("code")
    @Expose
    private int code;

    @SerializedName("msg")
    @Expose
    private String msg;

    /**
     * Stays null when the key is absent, which is why every query method checks data for null
     * before iterating.
     */
    @SerializedName("data")
    @Expose
    private List<HomeMode> data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<HomeMode> getData() {
        return data;
    }

    /**
     * Reads code, msg and data in exactly the order writeToParcel writes them. The class declares
     * no other constructor, so filterAndSortData also uses this one with an empty parcel to get a
     * blank instance.
     */
    protected ServerHomeModeData(Parcel in) {
        code = in.readInt();
        msg = in.readString();
        data = in.createTypedArrayList(HomeMode.CREATOR);
    }

    /**
     * The Parcelable framework calls this to rebuild instances; createFromParcel hands the parcel
     * straight to the protected constructor.
     */
    public static final Creator<ServerHomeModeData> CREATOR = new Creator<ServerHomeModeData>() {
        @Override
        public ServerHomeModeData createFromParcel(Parcel in) {
            return new ServerHomeModeData(in);
        }

        @Override
        public ServerHomeModeData[] newArray(int size) {
            return new ServerHomeModeData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(msg);
        // writeTypedList calls each HomeMode's own writeToParcel, so the nested classes must keep
        // their own read and write orders matched as well.
        dest.writeTypedList(data);
    }

    @Override
    public String toString() {
        return "ServerHomeModeData{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * 首页模式信息内部类
     */
    public static class HomeMode implements Parcelable {

        /**
         * An absent id reads as 0, so it cannot be told apart from a real 0.
         */
        @SerializedName("id")
        @Expose
        private int id;

        /**
         * Kept as a string and turned into a number only when sortDataByPriority compares entries
         * through parsePriority.
         */
        @SerializedName("priority")
        @Expose
        private String priority;

        @SerializedName("name")
        @Expose
        private String name;

        @SerializedName("model_type")
        @Expose
        private String modelType;

        /**
         * Only read by the specific_b2c paths of getProcessedPkgIds and filterAndSortData; other
         * model types ignore it.
         */
        @SerializedName("model_member")
        @Expose
        private String modelMember;

        @SerializedName("pkg_id")
        @Expose
        private String pkgId;

        @SerializedName("status")
        @Expose
        private String status;

        /**
         * May be null; getSortedSpecialZoneCategories treats null the same as an empty list.
         */
        @SerializedName("special_zone_categories")
        @Expose
        private List<SpecialZoneCategory> specialZoneCategories;

        /**
         * The read order must match writeToParcel below, so adding a field means adding it in the
         * same position in both.
         */
        protected HomeMode(Parcel in) {
            id = in.readInt();
            priority = in.readString();
            name = in.readString();
            modelType = in.readString();
            modelMember = in.readString();
            pkgId = in.readString();
            status = in.readString();
            specialZoneCategories = in.createTypedArrayList(SpecialZoneCategory.CREATOR);
        }

        /**
         * ServerHomeModeData's constructor passes this to createTypedArrayList to rebuild each
         * entry of data.
         */
        public static final Creator<HomeMode> CREATOR = new Creator<HomeMode>() {
            @Override
            public HomeMode createFromParcel(Parcel in) {
                return new HomeMode(in);
            }

            @Override
            public HomeMode[] newArray(int size) {
                return new HomeMode[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getPriority() {
            return priority;
        }

        public String getName() {
            return name;
        }

        public String getModelType() {
            return modelType;
        }

        public String getModelMember() {
            return modelMember;
        }

        public String getPkgId() {
            return pkgId;
        }

        public String getStatus() {
            return status;
        }

        public List<SpecialZoneCategory> getSpecialZoneCategories() {
            return specialZoneCategories;
        }

        /**
         * 获取按 type 和 cat_id 排序的特惠分类列表
         * 排序规则：
         * 1. 按类别类型排序：optional 排在其他类型之前
         * 2. 同类型按 cat_id 排序：数值从小到大排序
         *
         * @return 排序后的特惠分类列表，如果原列表为空或null，返回空列表
         */
        public List<SpecialZoneCategory> getSortedSpecialZoneCategories() {
            // Returns a new empty list rather than null so callers can iterate without checks.
            // Sorting always happens on a copy, so specialZoneCategories keeps its original order.
            if (specialZoneCategories == null || specialZoneCategories.isEmpty()) {
                return new ArrayList<>();
            }

            // 创建副本避免修改原列表
            List<SpecialZoneCategory> sortedList = new ArrayList<>(specialZoneCategories);

            // 排序：按类别类型 > 按 cat_id 值
            sortedList.sort((Comparator<SpecialZoneCategory>) (item1, item2) -> {
                // 1. 第一规则：按类别类型排序（optional 优先）
                int typeCompare = compareType(item1.getType(), item2.getType());
                // Type decides the order first; cat_id is compared only when both items are
                // "optional" or both are not.
                if (typeCompare != 0) {
                    return typeCompare;
                }

                // 2. 第二规则：按 cat_id 值排序
                int catId1 = parseCatId(item1.getCatId());
                // A missing or non-numeric cat_id counts as 0 and sorts ahead of positive ids in
                // its group. For example, [(normal,"2"), (optional,"5"), (optional,"abc")] becomes
                // optional "abc" (0), optional "5", then normal "2".
                int catId2 = parseCatId(item2.getCatId());
                return Integer.compare(catId1, catId2);
            });

            return sortedList;
        }

        /**
         * 比较类别类型
         * @param type1 类型1
         * @param type2 类型2
         * @return 负数：type1 优先级高；正数：type2 优先级高；0：一致
         */
        private int compareType(String type1, String type2) {
            // optional 优先于其他类型
            int priority1 = "optional".equals(type1) ? 0 : 1;
            // Only the exact string "optional" gets rank 0. Null, other types and other casings
            // such as "Optional" all share rank 1.
            int priority2 = "optional".equals(type2) ? 0 : 1;
            return Integer.compare(priority1, priority2);
        }

        /**
         * 解析 cat_id 字符串为数值
         * @param catIdStr cat_id 字符串
         * @return 解析后的数值，解析失败返回0
         */
        private int parseCatId(String catIdStr) {
            if (catIdStr == null || catIdStr.isEmpty()) {
                return 0;
            }
            try {
                // parseInt accepts a leading sign, so "-3" sorts before 0. Values beyond int
                // range, or with spaces, throw and fall back to 0.
                return Integer.parseInt(catIdStr);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(priority);
            dest.writeString(name);
            dest.writeString(modelType);
            dest.writeString(modelMember);
            dest.writeString(pkgId);
            dest.writeString(status);
            // Writes in the same order the HomeMode constructor reads.
            dest.writeTypedList(specialZoneCategories);
        }

        @Override
        public String toString() {
            // Shows only id, priority and name; the model type, package and categories are left
            // out of the text.
            return "HomeMode{" +
                    "id=" + id +
                    ", priority='" + priority + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * 获取处理后的产品ID列表
     *
     * 根据 model_type 处理 pkg_id：
     * 1. specific_b2c：将 model_member 和 pkg_id 提取出来组装，并以 ";" 分隔
     *    处理结果格式示例："model_member;pkg_id"
     *
     * 2. 其他类型：直接使用 pkg_id（pkg_id 为 null 时跳过）
     *
     * 使用示例：
     * List<String> segmentPkgIds = data.getProcessedPkgIds("home_mode_segment");
     * List<String> b2cData = data.getProcessedPkgIds("specific_b2c");
     *
     * @param modelType 需要处理的 model_type
     * @return 处理后的ID列表
     */
    public List<String> getProcessedPkgIds(String modelType) {
        // Always returns a new list and never null. It is empty when data or modelType is null or
        // when nothing matches.
        List<String> resultList = new ArrayList<>();
        if (data != null && modelType != null) {
            for (HomeMode item : data) {
                // Model types match by exact, case-sensitive equals.
                if (modelType.equals(item.getModelType())) {
                    if ("specific_b2c".equals(modelType)) {
                        // specific_b2c：将 model_member 和 pkg_id 提取出来组装，并以 ";" 分隔
                        String modelMember = item.getModelMember() != null ? item.getModelMember() : "";
                        // For specific_b2c every matching entry yields a string, with nulls turned
                        // into empty parts. For example, member "VIP" with pkg "11D8" gives
                        // "VIP;11D8", a null member gives ";11D8", and both null gives ";". Other
                        // types skip a null pkg_id but keep an empty one.
                        String pkgId = item.getPkgId() != null ? item.getPkgId() : "";
                        resultList.add(modelMember + ";" + pkgId);
                    } else if (item.getPkgId() != null) {
                        // 其他类型：直接使用 pkg_id
                        resultList.add(item.getPkgId());
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * 检查是否包含特定的 model_type
     *
     * 使用示例：
     * boolean hasSegment = data.hasModelType("home_mode_segment");
     *
     * @param modelType 要检查的 model_type
     * @return 如果存在则返回 true
     */
    public boolean hasModelType(String modelType) {
        if (data == null) return false;
        // With null data this returns false without looking at modelType; otherwise modelType must
        // be non-null, because equals is called on it.
        return data.stream().anyMatch(item -> modelType.equals(item.getModelType()));
    }

    /**
     * 根据 model_type 和 pkg_id 过滤数据，并按 priority 从小到大排序
     *
     * 使用示例：
     * // 获取所有 home_mode_set 且 pkg_id 为 11D8 的数据
     * ServerHomeModeData filteredData = data.filterAndSortData("home_mode_set", "11D8", null);
     *
     * @param modelType 要过滤的 model_type
     * @param pkgId 要匹配的 pkg_id，为 null 时没有数据匹配
     * @param modelMember 要匹配的 model_member，仅当 modelType 为 specific_b2c 时使用，为 null 时没有数据匹配
     * @return 新的 ServerHomeModeData 对象，包含过滤和排序后的数据
     */
    public ServerHomeModeData filterAndSortData(String modelType, String pkgId, String modelMember) {
        // The constructor reads every field at once, so the parcel can go back to the pool
        // straight after the blank instance is built.
        Parcel emptyParcel = Parcel.obtain();
        ServerHomeModeData result = new ServerHomeModeData(emptyParcel);
        emptyParcel.recycle();
        List<HomeMode> filteredList = new ArrayList<>();
        // On this path code and msg are not copied, so the result holds only what the empty parcel
        // produced.
        if (data == null) return result;

        // 第一步：过滤数据
        for (HomeMode item : data) {
            // A null modelType or pkgId matches nothing, which leaves the result's data empty.
            boolean matchesModelType = modelType != null && modelType.equals(item.getModelType());
            boolean matchesPkgId = pkgId != null && pkgId.equals(item.getPkgId());
            if (matchesModelType && matchesPkgId) {
                // specific_b2c 类型只保留 model_member 匹配的数据
                if ("specific_b2c".equals(modelType)) {
                    // For specific_b2c, type, pkg_id and model_member must all match; for other
                    // types modelMember is ignored. For example, ("home_mode_set", "11D8", null)
                    // keeps every home_mode_set entry whose pkg_id is "11D8", whatever its member.
                    if (modelMember != null && modelMember.equals(item.getModelMember())) {
                        filteredList.add(item);
                    }
                } else {
                    // 非 specific_b2c 类型，正常添加
                    filteredList.add(item);
                }
            }
        }

        // 设置过滤后的数据
        result.code = this.code;
        result.msg = this.msg;
        // The result gets its own list but shares the same HomeMode objects, so sorting it never
        // reorders this instance's data.
        result.data = filteredList;

        // 第二步：排序数据
        result.sortDataByPriority();

        return result;
    }

    /**
     * 按 priority 从小到大排序
     * priority 为数字字符串，需要转换为数字进行比较
     */
    public void sortDataByPriority() {
        // Sorts data in place. Calling it directly on a deserialized instance reorders that
        // instance's own list.
        if (data == null || data.isEmpty()) return;

        // Priorities compare as numbers, so "10" comes after "3". With "3", "10", "" and "x", the
        // two blanks parse to 0 and come first in their existing order, because List.sort is
        // stable, followed by 3 and then 10.
        data.sort((item1, item2) -> {
            int priority1 = parsePriority(item1.getPriority());
            int priority2 = parsePriority(item2.getPriority());
            return Integer.compare(priority1, priority2);
        });
    }

    /**
     * 解析 priority 字符串为整数
     * @param priority priority 字符串
     * @return 解析后的整数，如果解析失败返回0
     */
    private int parsePriority(String priority) {
        if (priority == null || priority.isEmpty()) {
            return 0;
        }
        try {
            // parseInt does not trim, so " 5" throws. Overflowing values also throw, and either
            // case falls back to 0.
            return Integer.parseInt(priority);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 特惠专区分类信息内部类
     */
    public static class SpecialZoneCategory implements Parcelable {

        @SerializedName("id")
        @Expose
        private int id;

        @SerializedName("special_zone_id")
        @Expose
        private String specialZoneId;

        /**
         * HomeMode.compareType tests this against the exact string "optional".
         */
        @SerializedName("type")
        @Expose
        private String type;

        /**
         * Stored as a string and parsed by HomeMode.parseCatId only while sorting.
         */
        @SerializedName("cat_id")
        @Expose
        private String catId;

        /**
         * Reads id, specialZoneId, type and catId in the order writeToParcel writes them.
         */
        protected SpecialZoneCategory(Parcel in) {
            id = in.readInt();
            specialZoneId = in.readString();
            type = in.readString();
            catId = in.readString();
        }

        /**
         * HomeMode's constructor passes this to createTypedArrayList to rebuild
         * specialZoneCategories.
         */
        public static final Creator<SpecialZoneCategory> CREATOR = new Creator<SpecialZoneCategory>() {
            @Override
            public SpecialZoneCategory createFromParcel(Parcel in) {
                return new SpecialZoneCategory(in);
            }

            @Override
            public SpecialZoneCategory[] newArray(int size) {
                return new SpecialZoneCategory[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getSpecialZoneId() {
            return specialZoneId;
        }

        public String getType() {
            return type;
        }

        public String getCatId() {
            return catId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(specialZoneId);
            dest.writeString(type);
            dest.writeString(catId);
        }

        @Override
        public String toString() {
            // Shows only id and catId.
            return "SpecialZoneCategory{" +
                    "id=" + id +
                    ", catId='" + catId + '\'' +
                    '}';
        }
    }
}

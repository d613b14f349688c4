package com.cyvoria.eReader.db.provider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.manager.db.BookDBManager;

public class BookMutliCmdProvider extends BaseDBProvider {
	
	private static final int GetCloudContentCount = 43;
	private static HamiDatabase mDatabase;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) { 
		int uriCode = matcher.match(uri);
		String sql = "";
		Cursor cursor = null;
		try {
			if (uriCode == 1) {
				sql = getSearchBookByPinyin(selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 97) {
				//获取OMIA的模块
				sql = getOMIAModule(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 101){
				sql = getCommonModule(selectionArgs[0], selectionArgs[1], selectionArgs[2],
						selectionArgs[3], selectionArgs[4]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 95) {
				//获取热门
				sql = getPopular(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 96) {
				//获取新上架
				sql = getNewRelease(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 98) {
				//获取常读
				sql = getReadUsual(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 33) {
				sql = getMyDocDataByUser(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 2) {
				sql = getMyDocDrawLineByUser(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 3) {
				sql = getMyDocPaintByUser(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 4) {
				sql = getMyDocCutByUser(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 5) {
				sql = getCloudCategory(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 6) {
				sql = getCloudContent(selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == GetCloudContentCount) {
				sql = GetCloudContentCount(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 94) {
				String bookNoKey = null;
				String bookCoverNewKey = null;
				if (selectionArgs.length > 3) {
					bookNoKey = selectionArgs[3];
				}
				if (selectionArgs.length > 4) {
					bookCoverNewKey = selectionArgs[4];
				}
				
				String is18xComics = BookDBManager.is18xCategoryOrIsbn(selectionArgs[1]) ? "1" : "0";
				sql = getBookSelfBaseDetailOld(selectionArgs[0], selectionArgs[1], "-1", selectionArgs[2], "-1", is18xComics, bookNoKey, bookCoverNewKey, false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 40){
				//cloud explore content
				String sortRule = null;
				String categoryName = null;
				if(selectionArgs.length > 3){
					sortRule = selectionArgs[3];
				}
				if(selectionArgs.length > 4){
					categoryName = selectionArgs[4];
				}
				if (selectionArgs[1] == null || selectionArgs[1].equals("-1")) {
					if ((selectionArgs[2] != null && !selectionArgs[2].equals("-1"))
							|| (sortRule != null && !sortRule.equals("-1"))
							|| (categoryName != null && !categoryName.equals("-1"))) {
						//不是显示全部数据
						sql = getCloudExContentOld(selectionArgs[0], selectionArgs[1], selectionArgs[2], false, false, true, sortRule, categoryName, false, "-1");
					} else {
						sql = getCloudExContent(selectionArgs[0], selectionArgs[1], selectionArgs[2], false, false, "-1", "-1");
					}
				} else {
					sql = getCloudExContentOld(selectionArgs[0], selectionArgs[1], selectionArgs[2], false, false, true, sortRule, categoryName, false, "-1");
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 100){
				//cloud explore content
				sql = getCloudExContentOld(selectionArgs[0], selectionArgs[1], selectionArgs[2],false,false,true,selectionArgs[3], null, false,selectionArgs[4]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 7){
				//获取连载类型书籍
				String startTime = null;
				String endTime = null;
				String bookCoverKey = null;
				if(selectionArgs.length > 6){
					startTime = selectionArgs[6];
				}
				if(selectionArgs.length > 7){
					endTime = selectionArgs[7];
				}
				if(selectionArgs.length > 8){
					bookCoverKey = selectionArgs[8];
				}
				sql = getSeriesBooksV5(selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3], 
						selectionArgs[4], selectionArgs[5], startTime,endTime, bookCoverKey);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 8){
				//本地书籍类型
				sql = getLocalCategory(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 9) {
				sql = getLocalContent(selectionArgs[0], selectionArgs[1],
						selectionArgs[2], selectionArgs[3], selectionArgs[4],
						Boolean.valueOf(selectionArgs[5]),
						Boolean.valueOf(selectionArgs[6]));
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 10){
				//是否属于期刊
				sql = getBookAllPackageId(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 11){
				//期刊菜单页面
				sql = getBookPageItem(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 12){
				//期刊菜单页面顶部
				sql = getBookPageDetail(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 13){
				//期刊分类详情
				sql = getLocalSeriesBooksCmd(selectionArgs[0], selectionArgs[1], selectionArgs[2],
						selectionArgs[3], selectionArgs[4], Boolean.valueOf(selectionArgs[5]), Boolean.valueOf(selectionArgs[6]));
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 14){
				sql = getBookInfo(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 15){
				//期刊更新次数时间
				sql = getBookMonthlyPublishTime(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 16){
				//离线推荐文章
				sql = getLocalRecommendArticle(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 17){
				//离线ga统计
				sql = getTrackBookCmd(selectionArgs[0], Boolean.valueOf(selectionArgs[1]),
						selectionArgs[2], selectionArgs[3], selectionArgs[4]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 18){
				//离线ga统计
				sql = getTrackSeriesBookCmd(selectionArgs[0], selectionArgs[1], 
						Boolean.valueOf(selectionArgs[2]), selectionArgs[3], selectionArgs[4]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 20){
				//获取期刊下载项
				sql = getBookChapterDownloadInfoByMask(
						selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3], selectionArgs[4],
						selectionArgs[5], selectionArgs[6]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 21){
				sql = getBookDownloadProgress(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 22){
				//获取推荐书籍
				sql = getRecommendBookV5(selectionArgs[0], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 23){
				//获取更多推荐文章
				sql = getRecommendArticle(selectionArgs[0], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 24){
				//获取收藏信息
				sql = getFavoriteBook(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 30){
				//获取收藏type信息
				sql = getFavoriteType(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if(uriCode == 31){
				//获取其他（帮助、意见）信息
				sql = getOtherRecord(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if(uriCode == 25){
				//获取reader的离线目录
				sql = getReaderBookCatalogByMask(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 26){
				//获取reader得离线书签
				sql = getReaderBookMarkList(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 27){
				//获取reader的离线涂鸦
				sql = getReaderBookPaintList(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 28){
				//获取reader的离线笔迹
				sql = getReaderBookDrawLineList(selectionArgs[0], selectionArgs[1], selectionArgs[2],selectionArgs[3].equals("true"),selectionArgs[4]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 29){
				//获取reader的离线笔记
				sql = getReaderBookMemoList(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 32){
				//获取搜索推荐的关键字
				sql = getRecommendKeyword();
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 34){
				//获取用户的套餐
				sql = getUserPackage(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 35){
				//获取信息,bookId
				sql = getBookLimitationCanReadListByChapter(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 36){
				//获取信息,bookId
				sql = getBookLimitationCanReadListByPage(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 37){
				//获取信息,bookId
				sql = getBookMaskListNotReadListByChapter(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 38){
				//获取信息,bookId
				sql = getBookAllItemInfoByMask(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 39){
				//获取信息,bookId
				sql = getChapterAllItemInfoByMask(selectionArgs[0], selectionArgs[1], "1");
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if(uriCode == 41){
				sql = getLocalDownloadedContent(selectionArgs[0], selectionArgs[1], selectionArgs[2],selectionArgs[3], selectionArgs[4], selectionArgs[5], selectionArgs[6], "false");
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 103){
				sql = getDownloadHistoryContent(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 80){
				sql = getLocalDownloadedSeriesContent(selectionArgs[0], selectionArgs[1], selectionArgs[2],selectionArgs[3], selectionArgs[4], selectionArgs[5]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 42){
				sql = getCustomCategoryContent(selectionArgs[0], selectionArgs[1], selectionArgs[2],selectionArgs[3], "false");
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 44){
				//获取推荐书籍
				sql = getRecommendBookV5(selectionArgs[0], true);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 45){
				//获取更多推荐文章
				sql = getRecommendArticle(selectionArgs[0], true);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 47){
				//获取本地已经下载的所有项
				sql = getBookDownloadedAllItem(selectionArgs[0], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 48){
				sql = getBookDownloadedAllItem(selectionArgs[0], true);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 50){
				//获取阅读器比例尺
				sql = getReaderScaleRatio(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 46){
				//获取自定义栏目
				sql = getCustomCategoryList(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if(uriCode == 49){
				sql = getTrackBooksCountCmd(selectionArgs[0], Boolean.valueOf(selectionArgs[1]), selectionArgs[2], selectionArgs[3]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 52) {
				sql = getChapterIdByPageCmd(selectionArgs[0], Integer.parseInt(selectionArgs[1]));
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 53) {
				sql = getBookshelfUserPackage(selectionArgs[0], selectionArgs[1], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			} else if (uriCode == 99) {
				sql = getUserAllPackages(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			} else if (uriCode == 54) {
				sql = getDownloadCategories(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 102) {
				sql = getDownloadHistoryCategories(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 55) {
				sql = getDownloadPackage(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 56) {
				sql = getSubCategories(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 57) {
				sql = getCustomFilterCategories(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 58) {
				sql = getCustomFilterPackage(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 59) {
				sql = getUserPackageHistory(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 62) {
				sql = getLogToLocalReadReport(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 63) {
				sql = getBookAllPackageIdNotFilter(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 64) {
				sql = getTotalReadTimeByBookId(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 65) {
				//获取期刊文章V5
				if (selectionArgs.length == 1) {
					sql = getWebArticles(selectionArgs[0], null, null, false);
				} else if (selectionArgs.length == 2) {
					sql = getWebArticles(selectionArgs[0], selectionArgs[1], null, false);
				} else if (selectionArgs.length ==3) {
					sql = getWebArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], false);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 66) {
				if (selectionArgs.length == 1) {
					sql = getWebArticles(selectionArgs[0], null, null, true);
				} else if (selectionArgs.length == 2) {
					sql = getWebArticles(selectionArgs[0], selectionArgs[1], null, true);
				} else if (selectionArgs.length ==3) {
					sql = getWebArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], true);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 67) {
				//获取收藏文章
				if (selectionArgs.length < 3) {
					sql = getGetCollectArticles(selectionArgs[0], null, null, false);
				} else {
					sql = getGetCollectArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], false);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 68) {
				if (selectionArgs.length < 3) {
					sql = getGetCollectArticles(selectionArgs[0], null, null, true);
				} else {
					sql = getGetCollectArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], true);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if (uriCode == 69) {
				//获取vip文章
				if (selectionArgs.length == 1) {
					sql = getVIPArticles(selectionArgs[0], null, null, false);
				} else if (selectionArgs.length == 2) {
					sql = getVIPArticles(selectionArgs[0], selectionArgs[1], null, false);
				} else if (selectionArgs.length ==3) {
					sql = getVIPArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], false);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 70) {
				if (selectionArgs.length == 1) {
					sql = getVIPArticles(selectionArgs[0], null, null, true);
				} else if (selectionArgs.length == 2) {
					sql = getVIPArticles(selectionArgs[0], selectionArgs[1], null, true);
				} else if (selectionArgs.length ==3) {
					sql = getVIPArticles(selectionArgs[0], selectionArgs[1], selectionArgs[2], true);
				}
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 88) {//获取banner上文章
				sql = getBannerArticles(selectionArgs[0],selectionArgs[1], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			}  else if (uriCode == 92) {//获取BOOK文章
				sql = getBookArticles(selectionArgs[0],selectionArgs[1], false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 89) {
				//获取banner上文章相关的信息
				sql = getBannerArticleRelatedInfo(selectionArgs[0],selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 71) {
				//获得本地导入book
				sql = getLocalImportContent(selectionArgs[0],selectionArgs[1],selectionArgs[2],selectionArgs[3],selectionArgs[4],selectionArgs[5]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 72) {//获取书包书籍数据
				sql = getBookRentList(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 73) {
				sql = getMultipleFormatBookList(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 74) {
				sql = getSyncNotesData(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 75) {
				sql = getBookTuYaNotYetDownloadImages(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 78) {
				//获取连载个数
				sql = getCloudSeriesCount(selectionArgs[0], false, false);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 81) {
				//获得多书合一的推荐书籍
				sql = getRecommendBookByMultipleBook(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 82) {
				sql = getSubPackage(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 83) {
				sql = getPkgCategory(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 84) {
				//获取用户兴趣
				sql = getPreference(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 86) {
				sql = getPreferenceByUser(selectionArgs[0], selectionArgs[1]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 87) {
				//获取新订阅期刊来的book
				sql = getBookIdsFromNewSubscription(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 91) {
				//获取book categorys
				sql = getBookCategorys(selectionArgs[0],selectionArgs[1], selectionArgs[2],"true".equals(selectionArgs[3]));
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else if (uriCode == 93) {
				//获取用户购买的信息
				sql = getUserBoughtBookInfo(selectionArgs[0]);
				cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			} else {
				throw new IllegalArgumentException(
						"query : Unknown URI " + uri);
			}
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
}

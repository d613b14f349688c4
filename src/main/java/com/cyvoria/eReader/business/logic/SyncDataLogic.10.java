package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerMissionActivities;
import com.cyvoria.eReader.server.data.ServerMissionActivitityContent;
import com.cyvoria.eReader.server.data.ServerMissionAwards;
import com.cyvoria.eReader.server.data.ServerMissionAwardsContent;
import com.cyvoria.eReader.server.data.ServerMissionExchangeRecord;
import com.cyvoria.eReader.server.data.ServerMissionExchanges;
import com.cyvoria.eReader.server.data.ServerSignInData;
import com.cyvoria.eReader.util.StringUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Writes server mission responses into the local content provider. Each parse method deletes the
 * user's existing rows for its table and then bulk-inserts the new ones, so a call replaces the
 * stored set rather than merging with it.
 */
public class SyncDataLogic {

	private Context cxt;

	public void parseMissionActivity(String userId, ServerMissionActivities result) {
		List<ServerMissionActivities.ActivityData> dataList = null;
		List<ContentValues> resultsList = new ArrayList<ContentValues>();
		List<ContentValues> awardsList = new ArrayList<ContentValues>();
		// The read ids are loaded before the delete on the next lines, which is what lets the read
		// flags survive the rows being wiped and rebuilt.
		ArrayList<Integer> readMissionActivityList = BookDBManager.getInst().getMissionActivityReadMissionIds(userId);
		String[] selectionArgs = {userId};
		// Both tables are cleared for this user before anything is inserted, so an empty or null
		// response leaves them empty.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivity, "userId = ? ", selectionArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityAwards, "userId = ? ", selectionArgs);
		long deltaPriority = 0;
		// There are two passes: pass 0 reads the main list and pass 1 reads the calculating list.
		// Both passes feed the same insert lists.
		int size = 2;
		for(int i = 0; i < size; i ++) {
			int end = 0;
			if(i == 0) {
				// dataList is reassigned on each pass. If a list is null, that pass is skipped.
				dataList = (List<ServerMissionActivities.ActivityData>) result.getData().getMain();
			}
			if(i == 1) {
				dataList = (List<ServerMissionActivities.ActivityData>) result.getData().getCalculating();
			}

			if(dataList != null) {
				//排序
				Collections.sort(dataList, new Comparator<ServerMissionActivities.ActivityData>() {

					@Override
					public int compare(ServerMissionActivities.ActivityData o1, ServerMissionActivities.ActivityData o2) {

						// The comparator sorts in descending order, so the highest priority comes
						// first.
						return o2.getPriority() - o1.getPriority();
					}
				});

				final int dataSize = dataList.size();
				if(dataSize > 0) {

					if(i == 1) {
						// The list is sorted by descending priority, so the last element has the
						// lowest calculating priority. Subtracting it rebases that group to end at
						// zero. For example, priorities 30, 20 and 10 give a delta of 10 and are
						// stored as 20, 10 and 0.
						deltaPriority = dataList.get(dataSize - 1).getPriority() - 0;
					}

					for(int j = 0; j < dataSize; j ++) {
						//活动
						ServerMissionActivities.ActivityData data = dataList.get(j);

						ContentValues cvs = new ContentValues();
						cvs.put("userId", userId);
						int mission_id = data.getMission_id();
						cvs.put("dataId", mission_id);
						cvs.put("name", data.getName());
						cvs.put("title", data.getTitle());
						cvs.put("type", data.getType());
						cvs.put("start_time", data.getStart_time());
						cvs.put("end_time", data.getEnd_time());
						if(i == 0) {
							end = 0;
						}
						else if(i == 1) {
							if(j == 0) {
								// The "end" flag is 0 for every main-list row. In the calculating
								// list it is 2 for the highest-priority row and 1 for the rest.
								end = 2;
							}
							else {
								end = 1;
							}
						}
						cvs.put("end", end);
						cvs.put("image_type", data.getImage_type());
						cvs.put("image_pointer", data.getImage_pointer());
						//判断是否被阅读
						boolean isExist = false;
						for(int k = 0, readSize = readMissionActivityList.size(); k < readSize; k ++) {
							if(mission_id == readMissionActivityList.get(k)) {
								//找到之后先删除id
								readMissionActivityList.remove(k);
								isExist = true;
								break;
							}
						}
						if(isExist) {
							cvs.put("read", 1);
						}
						else {
							cvs.put("read", 0);
						}

						long priority = data.getPriority();
						if(i == 0) {
							cvs.put("priority", priority);
						}
						else {
							// Main-list rows keep the server priority. Calculating rows are
							// shifted by the delta.
							cvs.put("priority", priority - deltaPriority);
						}

						List<ServerMissionActivities.ActivityData.AwardData> awards = data.getAwards();
						// getAwards() must not return null, otherwise this line throws.
						int awardsSize = awards.size();
						//附加奖励
						if(awardsSize > 0) {
							String historyString = "";
							for(int k = 0; k < awardsSize; k ++) {
								ServerMissionActivities.ActivityData.AwardData awardData = awards.get(k);

								ContentValues cvsAward = new ContentValues();
								cvsAward.put("userId", userId);
								cvsAward.put("dataId", data.getMission_id());

								cvsAward.put("type", awardData.getType());
								cvsAward.put("limitation", awardData.getLimitation());
								cvsAward.put("type_name", awardData.getType_name());
								cvsAward.put("points", awardData.getPoints());

								awardsList.add(cvsAward);

								String typeName = "";
								// Type 1 is always labelled "Points". Other types use type_name
								// when it is non-empty, or an empty label otherwise.
								if(awardData.getType() == 1) {
									typeName = "Points";
								}
								else if(awardData.getType_name() != null && awardData.getType_name().length() > 0) {
									typeName = awardData.getType_name();
								}

								// Each award is appended to one string. It is stored on the
								// activity row as well as in the separate awards table.
								historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.DELIMITER2,
										awardData.getType() + "", awardData.getLimitation() + "", typeName, awardData.getPoints());
							}
							cvs.put("awards", historyString);
						}
						resultsList.add(cvs);
					}
				}
			}
		}

		//插入数据库
		if(resultsList.size() > 0) {
			ContentValues[] cvs = new ContentValues[resultsList.size()];
			resultsList.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivity, cvs);
		}
		//插入数据库
		if(awardsList.size() > 0) {
			ContentValues[] cvs = new ContentValues[awardsList.size()];
			awardsList.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityAwards, cvs);
		}
		resultsList.clear();
		awardsList.clear();
	}

	public void parseMissionActivityContent(String userId, String dataID, ServerMissionActivitityContent result) {
		// The clicked product ids are loaded before the delete further down removes the
		// download-list rows they come from.
		ArrayList<String> downloadListItems = BookDBManager.getInst().getMissionActivityDownloadListClicked(userId, dataID);

		List<ContentValues> resultsList = new ArrayList<ContentValues>();
		List<ContentValues> conditionsList = new ArrayList<ContentValues>();
		List<ContentValues> bookList = new ArrayList<ContentValues>();
		ContentValues cvs = new ContentValues();
		cvs.put("userId", userId);
		cvs.put("dataId", result.getData().getMission_id());
		cvs.put("name", result.getData().getName());
		cvs.put("title", result.getData().getTitle());
		cvs.put("type", result.getData().getType());
		cvs.put("type_name", result.getData().getType_name());
		cvs.put("start_time", result.getData().getStart_time());
		cvs.put("end_time", result.getData().getEnd_time());
		cvs.put("image_type", result.getData().getImage_type());
		cvs.put("image_pointer", result.getData().getImage_pointer());
		cvs.put("book_list_flag", result.getData().getBook_list_flag());
		cvs.put("description", result.getData().getContent().getDescription());
		cvs.put("activity_url", result.getData().getContent().getActivity_url());
		cvs.put("button_label", result.getData().getContent().getButton_label());
		cvs.put("button_action", result.getData().getContent().getButton_action());
		cvs.put("reply_status", result.getData().getContent().getReply_status());

		List<ServerMissionActivitityContent.ContentData.Conditions> conditions = result.getData().getConditions();
		// getConditions() must not return null.
		int size = conditions.size();
		//条件
		if(size > 0) {
			String historyString = "";
			for(int k = 0; k < size; k ++) {
				ServerMissionActivitityContent.ContentData.Conditions awardData = conditions.get(k);

				ContentValues cvsAward = new ContentValues();
				cvsAward.put("userId", userId);
				cvsAward.put("dataId", result.getData().getMission_id());
				cvsAward.put("name", awardData.getName());
				cvsAward.put("type", awardData.getType());

				if(awardData.getType() == 1) {
					cvsAward.put("rent_status", awardData.getRent_status());

					historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.
							DELIMITER2, awardData.getName(), awardData.getType() + "", awardData.getRent_status());
				}
				else if(awardData.getType() == 2) {
					cvsAward.put("sign_in_times", awardData.getSign_in_times());

					historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.
							DELIMITER2, awardData.getName(), awardData.getType() + "");
				} else if(awardData.getType() == 4) {
					historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.
							DELIMITER2, awardData.getName(), awardData.getType() + "", awardData.getCost());

				} else if(awardData.getType() == 5) {
					cvsAward.put("cost", awardData.getCost());

					historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.
							DELIMITER2, awardData.getName(), awardData.getType() + "", awardData.getCost());
				} else if(awardData.getType() == 6) {
					cvsAward.put("book_type", awardData.getBook_type());
					historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.
							DELIMITER2, awardData.getName(), awardData.getType() + "", awardData.getBook_type());

					// 非 isbn 类型时保存书单
					if(!awardData.getBook_type().equalsIgnoreCase("isbn")) {
						List<ServerMissionActivitityContent.ContentData.BookList> bookListItems = awardData.getBook_list();
						String bookListString = "";
						for(int m = 0; m < bookListItems.size(); m ++) {
							ContentValues cvsBookItems = new ContentValues();
							ServerMissionActivitityContent.ContentData.BookList bookItem = bookListItems.get(m);
							cvsBookItems.put("userId", userId);
							// Book rows are keyed by the dataID argument, which is the same key
							// the delete below uses.
							cvsBookItems.put("dataId", dataID);
							cvsBookItems.put("productId", bookItem.getProductId());
							cvsBookItems.put("productName", bookItem.getProductName());
							cvsBookItems.put("coverImage", bookItem.getCoverImage());
							cvsBookItems.put("big_image", bookItem.getBig_image());

							boolean isClicked = false;
							for(int n = 0; n < downloadListItems.size(); n ++) {
								if(bookItem.getProductId().equals(downloadListItems.get(n))) {
									// Removing the matched id means each stored click marks only
									// one book row, even if a product id appears twice.
									downloadListItems.remove(n);
									isClicked = true;
									break;
								}
							}

							if(isClicked) {
								cvsBookItems.put("isClicked", 1);
							}
							else {
								cvsBookItems.put("isClicked", 0);
							}
							bookList.add(cvsBookItems);

							bookListString = bookListString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.
									DELIMITER2, bookItem.getProductId(), bookItem.getProductName(), bookItem.getCoverImage(), bookItem.getBig_image());
						}
						cvsAward.put("book_list", bookListString);
						// The book list string goes on both the condition row and the activity
						// content row. If there are several type-6 conditions, the last one is
						// what stays on the content row.
						cvs.put("book_list", bookListString);
					}
				} else if(awardData.getType() == 7) {//阅读时长
					// Reading time is stored under the book_type column.
					cvsAward.put("book_type", awardData.getReading_time());
					historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.DELIMITER2,
							awardData.getName(), awardData.getType() + "", awardData.getReading_time());
				} else if(awardData.getType() == 8) {//任务包
					// The package id is also stored under book_type.
					cvsAward.put("book_type", awardData.getPkg_id());
					historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.DELIMITER2,
							awardData.getName(), awardData.getType() + "", awardData.getPkg_id());
				}
				conditionsList.add(cvsAward);
			}
			cvs.put("", historyString);
		}
		resultsList.add(cvs);

		//删除旧数据
		String[] selectionArgs = {userId, dataID};
		// The old content, condition and download rows for this user and activity are deleted
		// together just before the insert. The read of clicked items at the top happens before
		// this delete.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityContent, "userId = ? AND "
				+ "dataId = ? ", selectionArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityCondition, "userId = ? AND "
				+ "dataId = ? ", selectionArgs);
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityDownloadList, "userId = ? AND "
				+ "dataId = ? ", selectionArgs);

		//插入数据库
		if(resultsList.size() > 0) {
			ContentValues[] contentValues = new ContentValues[resultsList.size()];
			resultsList.toArray(contentValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityContent, contentValues);
		}
		//插入数据库
		if(conditionsList.size() > 0) {
			ContentValues[] conditionValues = new ContentValues[conditionsList.size()];
			conditionsList.toArray(conditionValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityCondition, conditionValues);
		}

		//插入数据库
		if(bookList.size() > 0) {
			ContentValues[] contentValues = new ContentValues[bookList.size()];
			bookList.toArray(contentValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityDownloadList, contentValues);
		}
		downloadListItems.clear();
		resultsList.clear();
		conditionsList.clear();
		bookList.clear();
	}

	public void parseMissionSignIn(String userId, String dateTime, ServerSignInData result) {
		String[] selectionArgs = {userId, dateTime};
		// For sign-in rows, dataId holds the dateTime argument, so each call replaces only that
		// date's entries.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionSignIn, "userId = ? AND " + "dataId = ? ", selectionArgs);

		List<ContentValues> list = new ArrayList<ContentValues>();
		for(int i = 0, size = result.getData().size(); i < size; i ++) {
			ContentValues cvs = new ContentValues();
			cvs.put("userId", userId);
			cvs.put("dataId", dateTime);
			// Each entry stores only its created_at value.
			cvs.put("created_at", ((ServerSignInData.SignInData) result.getData().get(i)).getCreated_at());
			list.add(cvs);
		}
		//插入数据库
		if(list.size() > 0) {
			ContentValues[] cvs = new ContentValues[list.size()];
			list.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionSignIn, cvs);
		}
		list.clear();
	}

	public void parseMissionExchange(String userId, ServerMissionExchanges result) {
		//删除旧的记录
		String[] selectionArgs = {userId};
		// All of the user's exchange rows are replaced, and getData() must not be null.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionExchange, "userId = ? ", selectionArgs);

		List<ContentValues> list = new ArrayList<ContentValues>();
		List<ServerMissionExchanges.ExchangeData> dataList = result.getData();
		for(int i = 0, size = dataList.size(); i < size; i ++) {
			ContentValues cvs = new ContentValues();
			ServerMissionExchanges.ExchangeData data = dataList.get(i);
			cvs.put("userId", userId);
			cvs.put("dataId", data.getId());
			cvs.put("main_title", data.getMain_title());
			cvs.put("sub_title", data.getSub_title());
			cvs.put("point_id", data.getPoint_id());
			cvs.put("start_time", data.getStart_time());
			cvs.put("end_time", data.getEnd_time());
			cvs.put("icon_image", data.getIcon_image());
			cvs.put("point", data.getPoint());
			cvs.put("pkg_id", data.getPkg_id());
			cvs.put("name", data.getName());
			cvs.put("subname", data.getSubname());
			cvs.put("days", data.getDays());
			list.add(cvs);
		}
		//插入数据库
		if(list.size() > 0) {
			ContentValues[] cvs = new ContentValues[list.size()];
			list.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionExchange, cvs);
		}
		list.clear();
	}

	public void parseMissionExchangeRecord(String userId, ServerMissionExchangeRecord result,MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE type) {
		//删除旧的记录
		String[] selectionArgs = {userId,type.ordinal() + ""};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionExchangeRecord, "userId = ? AND " + "recordType = ? ", selectionArgs);

		// The delete above runs before this code check, so a response with any code other than 200
		// leaves this record type empty. No bulkInsert follows on that path, so observers are
		// notified here instead.
		if(result.getCode() != 200){
			cxt.getContentResolver().notifyChange(BookDBProvider.URI_MissionExchangeRecord, null);
			return;
		}

		List<ContentValues> list = new ArrayList<ContentValues>();
		List<ServerMissionExchangeRecord.RecordData> dataList = result.getData();
		for(int i = 0, size = dataList.size(); i < size; i ++) {
			ContentValues cvs = new ContentValues();
			ServerMissionExchangeRecord.RecordData data = dataList.get(i);
			cvs.put("userId", userId);
			cvs.put("recordType", type.ordinal() + "");
			try {
				// The pattern is parsed in the device's default time zone, and the result is
				// stored as epoch milliseconds. If parsing fails, the current time is stored
				// instead, as a string.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				long time  = format.parse(data.getCreated_at()).getTime();
				cvs.put("dataId", time);
			} catch (ParseException e) {
				e.printStackTrace();
				// This fallback keeps a row's dataId set even when created_at cannot be parsed.
				cvs.put("dataId", System.currentTimeMillis() + "");
			}
			cvs.put("item_name", data.getItem_name());
			cvs.put("created", data.getCreated_at());
			// Points are stored as text.
			cvs.put("point", data.getPoints() + "");
			list.add(cvs);
		}
		//插入数据库
		if(list.size() > 0) {
			ContentValues[] cvs = new ContentValues[list.size()];
			list.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionExchangeRecord, cvs);
		}
		list.clear();
	}

	public void parseMissionAwards(String userId, List<ServerMissionAwards.AwardsData> dataList) {
		// A null list returns before the delete, so the stored awards are kept. An empty list
		// still clears them.
		if(dataList == null) {
			return;
		}
		ArrayList<Integer> readAwardsIds = BookDBManager.getInst().getMissionAwardsReadMissionIds(userId);
		//删除旧的奖励记录
		String[] selectionArgs = {userId};
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionAwards, "userId = ? ", selectionArgs);

		List<ContentValues> awardsList = new ArrayList<ContentValues>();
		List<ContentValues> awardsResourceList = new ArrayList<ContentValues>();
		for(int i = 0, size = dataList.size(); i < size; i ++) {
			ContentValues cvs = new ContentValues();
			ServerMissionAwards.AwardsData data = dataList.get(i);
			int id = data.getId();

			cvs.put("userId", userId);
			cvs.put("dataId", id);
			cvs.put("name", data.getName());
			cvs.put("title", data.getTitle());
			cvs.put("image_type", data.getImage_type());
			cvs.put("image_pointer", data.getImage_pointer());
			cvs.put("expiration", data.getExpiration());
			// The read flag is kept for any award id that was stored as read before the delete.
			cvs.put("read", readAwardsIds.contains(id)? "1" : "0");

			List<ServerMissionAwards.AwardsData.ResourcesData> resources = data.getResources();
			int awardsSize = resources.size();
			//附加奖励
			if(awardsSize > 0) {
				String historyString = "";
				for(int k = 0; k < awardsSize; k ++) {
					ServerMissionAwards.AwardsData.ResourcesData resource = resources.get(k);

					ContentValues cvsAward = new ContentValues();
					cvsAward.put("userId", userId);
					cvsAward.put("dataId", id);
					cvsAward.put("type", resource.getType());
					cvsAward.put("limitation", resource.getLimitation());
					cvsAward.put("type_name", resource.getType_name());
					cvsAward.put("points", resource.getPoints());
					cvsAward.put("reply_status", resource.getReply_status());
					// data_reply is written only when present, so null leaves the column at its
					// default.
					if (resource.getData_reply()!=null){
						cvsAward.put("data_reply", resource.getData_reply());
					}

					awardsResourceList.add(cvsAward);

					// A null data_reply or type_name appears in this string as the text "null".
					historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.DELIMITER2,
							resource.getType() + "", resource.getLimitation() + "", resource.getType_name() + "",
							resource.getPoints() + "", resource.getData_reply() + "",resource.getReply_status()+"");
				}
				cvs.put("resources", historyString);
			}
			awardsList.add(cvs);
		}
		//插入数据库
		if(awardsList.size() > 0) {
			ContentValues[] cvs = new ContentValues[awardsList.size()];
			awardsList.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwards, cvs);
		}
		//插入数据库
		if(awardsResourceList.size() > 0) {
			ContentValues[] cvs = new ContentValues[awardsResourceList.size()];
			awardsResourceList.toArray(cvs);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwardsResources, cvs);
		}
		awardsList.clear();
		awardsResourceList.clear();
	}

	public void parseMissionAwardsContent(String userId, ServerMissionAwardsContent.AwardsData result) {
		// A null result returns before the delete, so the stored award row is kept.
		if(result == null) {
			return;
		}

		//删除旧的奖励记录
		String[] selectionArgs = {userId, String.valueOf(result.getId())};
		// Only this one award's row is replaced; the user's other awards stay untouched.
		cxt.getContentResolver().delete(BookDBProvider.URI_MissionAwards, "userId = ? AND " +
				"dataId = ?", selectionArgs);

		List<ContentValues> awardsList = new ArrayList<ContentValues>();
		List<ContentValues> awardsResourceList = new ArrayList<ContentValues>();
		ServerMissionAwardsContent.AwardsData data = result;
		int id = data.getId();
		ContentValues cvs = new ContentValues();
		cvs.put("userId", userId);
		cvs.put("dataId", id);
		cvs.put("name", data.getName());
		cvs.put("title", data.getTitle());
		cvs.put("image_type", data.getImage_type());
		cvs.put("image_pointer", data.getImage_pointer());
		cvs.put("expiration", data.getExpiration());
		// Loading an award's details stores it as read, regardless of any earlier flag.
		cvs.put("read", "1");
		
		ServerMissionAwardsContent.AwardsData.InfoData infoData = data.getInfo();
		// getInfo() must not return null.
		cvs.put("description", infoData.getDescription());
		cvs.put("notice", infoData.getNotice());
		cvs.put("action_type", infoData.getAction_type());
		cvs.put("action_pointer", infoData.getAction_pointer());
		cvs.put("button_label", infoData.getButton_label());
		cvs.put("figure_label", infoData.getFigure_label());
		cvs.put("slogan", infoData.getSlogan());
		cvs.put("info_name", infoData.getName());
		
		List<ServerMissionAwardsContent.AwardsData.ResourcesData> resources = data.getResources();
		int awardsSize = resources.size();
		//附加奖励
		if(awardsSize > 0) {
			String historyString = "";
			for(int k = 0; k < awardsSize; k ++) {
				ServerMissionAwardsContent.AwardsData.ResourcesData resource = resources.get(k);

				ContentValues cvsAward = new ContentValues();
				cvsAward.put("userId", userId);
				cvsAward.put("dataId", id);
				cvsAward.put("type", resource.getType());
				cvsAward.put("limitation", resource.getLimitation());
				cvsAward.put("type_name", resource.getType_name());
				cvsAward.put("points", resource.getPoints());
				// Only the detail view stores serial_no for each resource.
				cvsAward.put("serial_no", resource.getSerial_no());
				cvsAward.put("reply_status", resource.getReply_status());
				if (resource.getData_reply()!=null){
					cvsAward.put("data_reply", resource.getData_reply());
				}
				awardsResourceList.add(cvsAward);

				historyString = historyString + StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.DELIMITER2,
						resource.getType() + "", resource.getLimitation() + "", resource.getType_name() + "",
						resource.getPoints() + "", resource.getData_reply() + "",resource.getReply_status()+"");
			}
			cvs.put("resources", historyString);
		}
		awardsList.add(cvs);

		//插入数据库
		if(awardsList.size() > 0) {
			ContentValues[] contentValues = new ContentValues[awardsList.size()];
			awardsList.toArray(contentValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwards, contentValues);
		}
		//插入数据库
		if(awardsResourceList.size() > 0) {
			ContentValues[] contentValues = new ContentValues[awardsResourceList.size()];
			awardsResourceList.toArray(contentValues);
			cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionAwardsResources, contentValues);
		}
		awardsList.clear();
		awardsResourceList.clear();
	}

}

/*
 * Builds JSON command strings from a message type, an action, a request id and a list of metadata
 * maps, and parses such strings back into Commands.JsonBase objects. Each gen method fills at most
 * one metadata map, hands it with constants from MsgType and Action to genJsonBase, and serializes
 * the result with the shared Gson instance. Fresh requests draw ids from getRID, whose counter is
 * process-wide shared state. The ask, persona and translation replies instead reuse the id of the
 * request they answer, and genPing takes its id from the caller. Builders other than genAiInform
 * and genPing catch any exception, print it and return null. isNeedToResponseCommand and
 * isFileReceiveCommand classify a parsed message by its action, its type and the keys of its first
 * metadata entry.
 */
package com.htc.glassesca.mock;

import com.google.gson.Gson;
import com.htc.glassesca.connection.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class CommandHelper {
    /**
     * One Gson instance serves every builder and parseJSON. Gson instances are thread-safe, so
     * concurrent callers can share it.
     */
    private static final Gson gson = new Gson();

    /**
     * These strings are passed as the message type to genJsonBase and compared in
     * isFileReceiveCommand. The fields are package-private, so code outside this package cannot
     * read them even though the nested class is public.
     */
    public static class MsgType {
        static final String STATUS = "status";
        static final String SETTINGS = "settings";
        static final String OOBE = "oobe";
        static final String MEDIA = "media";
        static final String EXTERNAL_SERVICE = "external_service";
        static final String ASSISTANT = "assistant";
        static final String CONNECTION = "connection";
        static final String BI_COLLECTION = "bi_collection";
        static final String FEEDBACK = "feedback";
        static final String FOTA = "fota";
        static final String AI_MODEL = "ai_model";
        static final String FIND_MY_DEVICE = "find_my_device";
    }
    /**
     * The wire carries each string's value, not the constant's name: MEDIA_CHANGE sends
     * notify_changed, GET_RINGING_STATE sends get_state, RINGING_STATE_CHANGE sends notify_state
     * and RINGING_REQUEST sends request_event. Because these are static final String literals they
     * are compile-time constants, which is what lets the two classifier methods use them as case
     * labels.
     */
    public static class Action {
        static final String GET_DEVICE_STATUS = "get_device_status";
        static final String UPDATE_DEVICE_STATUS = "update_device_status";

        static final String GET_DEVICE_INFO = "get_device_info";
        static final String GET_WIFI_BAND = "get_wifi_band";
        static final String SET_WIFI_BAND = "set_wifi_band";
        static final String FACTORY_RESET = "factory_reset";
        static final String GET_VOICE = "get_voice";
        static final String SET_TIME = "set_time";
        static final String PLAY_VOICE = "play_voice";
        static final String SET_VOICE = "set_voice";
        static final String GET_LANGUAGE = "get_language";
        static final String SET_LANGUAGE = "set_language";
        static final String REBOOT = "reboot";
        static final String SHUTDOWN = "shutdown";
        static final String SET_TURN_OFF_TIME = "set_turn_off_time";
        static final String GET_TURN_OFF_TIME = "get_turn_off_time";
        static final String GET_VOICE_LIST = "get_voice_list";
        static final String UPGRADE = "upgrade";
        static final String PAIR_CONFIRM = "pair_confirm";
        static final String UNPAIR = "unpair";
        static final String GET_TTS_CHECKSUM = "get_tts_checksum";
        static final String CONNECT_TO_HOTSPOT = "connect_to_hotspot";
        static final String GET_SUPPORT_FEATURE = "get_support_feature";
        static final String SET_FLICKER_REDUCTION = "set_flicker_reduction";
        static final String GET_FLICKER_REDUCTION = "get_flicker_reduction";
        static final String GET_WEARING_DETECTION = "get_wearing_detection";
        static final String SET_WEARING_DETECTION = "set_wearing_detection";
        static final String SYNC_WEARING = "sync_wearing";
        static final String SET_REC_TIMEOUT = "set_rec_timeout";
        static final String SET_TRANSLATION_MODE = "set_translation_mode";
        static final String SET_ACTION_EVENT = "set_action_event";
        static final String SET_EXTERNAL_ACTION = "set_external_action";
        static final String GET_SHORTCUT = "get_shortcut";
        static final String SET_SHORTCUT = "set_shortcut";
        static final String SET_APP_INTERACTION_MODE = "set_app_interaction_mode";
        static final String RECORD_FORCE_UPGRADE = "record_force_upgrade";
        static final String SYNC_ACTION_EVENT = "sync_action_event";
        static final String TOGGLE_FUNCTIONS = "toggle_functions";
        static final String UPDATE_LOCATION = "update_location";

        static final String OOBE_STATE = "oobe_state";
        static final String ACTION_EVENT = "action_event";
        static final String GET_TRIGGER_WORD = "get_trigger_word";
        static final String SET_TRIGGER_WORD = "set_trigger_word";
        static final String CHECK_TTS = "check_tts";
        static final String SET_PHONE_INFO = "set_phone_info";
        static final String CHECK_STATUS = "check_status";
        static final String GENERATE = "generate";
        static final String REQUEST_TRAIN_TRIGGER_WORD = "request_train_trigger_word";
        static final String ACCEPT_TRAIN_TRIGGER_WORD = "accept_train_trigger_word";
        static final String CANCEL_TRAIN_TRIGGER_WORD = "cancel_train_trigger_word";
        static final String NOTIFY_TRAIN_TRIGGER_WORD_RECORD_PROGRESS = "notify_train_trigger_word_record_progress";
        static final String UPLOAD = "upload";
        static final String GET_WEAR_MEASURE = "get_wear_measure";
        static final String SET_PERSONA_MODE = "set_persona_mode";
        static final String PING = "ping";

        static final String REQUEST_PHOTO = "request_photo";
        static final String TAKE_PHOTO = "take_photo";
        static final String GET_THUMBNAIL = "get_thumbnail";
        static final String GET_PHOTO_P2P = "get_photo_p2p";
        static final String REMOVE_PHOTO = "remove_photo";
        static final String RECORD_VIDEO = "record_video";
        static final String GET_VIDEO_P2P = "get_video_p2p";
        static final String REMOVE_VIDEO = "remove_video";
        static final String REMOVE_FILE = "remove_file";
        static final String SYNC_MEDIA = "sync_media";
        static final String NOTIFY_MEDIA_PLAYBACK = "notify_media_playback";
        static final String MEDIA_CHANGE = "notify_changed";
        static final String GET_PHOTO_LIST = "get_photo_list";
        static final String GET_MEDIA = "get_media";
        static final String SET_MEDIA = "set_media";
        static final String START_STREAMING = "start_streaming";
        static final String STOP_STREAMING = "stop_streaming";
        static final String START_VIDEO_STREAMING = "start_video_streaming";
        static final String STOP_VIDEO_STREAMING = "stop_video_streaming";
        static final String START_AUDIO_STREAMING = "start_audio_streaming";
        static final String STOP_AUDIO_STREAMING = "stop_audio_streaming";

        static final String START_ASK = "start_ask";
        static final String CANCEL_ASK = "cancel_ask";
        static final String REQUEST_VOICE_DATA = "request_voice_data";
        static final String SEND_EXTRA_DATA = "send_extra_data";
        static final String ASK_AI = "ask_ai";
        static final String INFORM = "inform";
        static final String TRANSLATION = "translation";
        static final String NOTIFY_EVENT = "notify_event";
        static final String REQUEST_SPEECH_TO_TEXT = "request_speech_to_text";
        static final String ASK_SYSTEM_ASSISTANT = "ask_system_assistant";
        static final String ASK_PERSONA = "ask_persona";

        static final String REQUEST_SERVER = "request_server";
        static final String STOP_SERVER = "stop_server";
        static final String REQUEST_L2CAP = "request_l2cap";
        static final String STOP_L2CAP = "stop_l2cap";
        static final String WIFI_STATE_CHANGED = "wifi_state_changed";
        static final String REQUEST_BT_SPP = "request_bt_spp";
        static final String STOP_BT_SPP = "stop_bt_spp";

        static final String IS_SOCKET_CONNECTED = "is_socket_connected";

        static final String UPGRADE_TTS = "upgrade_tts";
        static final String UPGRADE_STT = "upgrade_stt";
        static final String GET_FILE = "get_file";
        static final String CALL_STATE_CHANGE = "call_state_change";
        static final String GET_RINGING_STATE = "get_state";
        static final String RINGING_STATE_CHANGE = "notify_state";
        static final String RINGING_REQUEST = "request_event";
        static final String HANG_UP_CALL = "hang_up_call";
        static final String EXTERNAL_ACTION = "external_action";
        static final String GET_STT_VERSION = "get_stt_version";
        static final String REPORT_TIMESTAMPS = "report_timestamps";
        static final String SYSTEM_EVENT = "system_event";

        static final String SET_BI_COLLECTION = "set_bi_collection";

        static final String GET_AUDIO_DUMP = "get_audio_dump";
    }

    /**
     * Counter read and advanced by getRID. It starts at 1 and the wrap in getRID keeps it within 0
     * to 9999, so it forms the low four decimal digits of each id getRID returns.
     */
    static AtomicInteger rid = new AtomicInteger(1);
    /**
     * Picked once at class load from 1000 to 9998, since nextInt excludes its upper bound. getRID
     * multiplies it by 10000, so ids from separate runs usually differ in their leading digits.
     * The largest possible id, 9998 * 10000 + 9999 = 99989999, stays well inside int range.
     */
    static AtomicInteger ridbase = new AtomicInteger(ThreadLocalRandom.current().nextInt(1000, 9999));
    static CommandHelper sInatance = null;

    /**
     * Every method of this class is static, so this lazily created object carries no state.
     * Calling the static methods directly has the same effect.
     */
    public static CommandHelper getInstance(){
        if(sInatance == null)
        {
            sInatance = new CommandHelper();
        }
        return sInatance;
    }

    /**
     * With no metadata argument, genJsonBase supplies an empty list, so this request carries no
     * metadata entries.
     */
    public static String genGetDeviceStatus(){
        String ret = null;
        try {
            Commands.JsonBase jb = genJsonBase(MsgType.STATUS, Action.GET_DEVICE_STATUS, getRID());
            ret = gson.toJson(jb);
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public static String genUpdateDeviceStatus(){
        String ret = null;
        try {
            Commands.JsonBase jb = genJsonBase(MsgType.STATUS, Action.UPDATE_DEVICE_STATUS, getRID());
            ret = gson.toJson(jb);
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public static String genGetDeviceInfo(){
        String ret = null;
        try {
            Commands.JsonBase jb = genJsonBase(MsgType.SETTINGS, Action.GET_DEVICE_INFO, getRID());
            ret = gson.toJson(jb);
        } catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    public static String genRequestPhoto() {
        String ret = null;
        try {
            Commands.JsonBase jb = genJsonBase(MsgType.MEDIA, Action.REQUEST_PHOTO, getRID());
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The id is drawn before the map is built. If a format getter throws, that id is used up
     * anyway and the method returns null.
     */
    public static String genStartStreaming(StreamingManagerBridge.StreamingFormat videoFormat) {
        String ret = null;
        try {
            int r_id = getRID();

            Map<String, Object> link = new HashMap<>();
            link.put("video_type", videoFormat.getVideoType());
            link.put("video_width", videoFormat.getVideoWidth());
            link.put("video_height", videoFormat.getVideoHeight());
            link.put("video_bitrate", videoFormat.getVideoBitrate());
            link.put("audio_bitrate", videoFormat.getAudioBitrate());
            link.put("audio_sample_rate", videoFormat.getAudioSampleRate());
            link.put("audio_is_stereo", videoFormat.getAudioIsStereo());
            link.put("audio_user_only", videoFormat.getAudioUserOnly());
            // Streams started through this builder always send is_shortcut as false.
            link.put("is_shortcut", false);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            // The format values sit inside the single metadata map, not at the top level of the
            // message.
            Commands.JsonBase jb = genJsonBase(MsgType.MEDIA, Action.START_STREAMING, r_id, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String genStopStreaming() {
        String ret = null;
        try {
            Commands.JsonBase jb = genJsonBase(MsgType.MEDIA, Action.STOP_STREAMING, getRID());
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unlike genStartStreaming, only the bitrate, sample rate and stereo flag come from the
     * format. audio_user_only is always false and max_time is sent as 0.
     */
    public static String genStartAudioStreaming(StreamingManagerBridge.AudioStreamingFormat audioFormat) {
        String ret = null;
        try {
            int r_id = getRID();

            Map<String, Object> link = new HashMap<>();
            link.put("audio_bitrate", audioFormat.getAudioBitrate());
            link.put("audio_sample_rate", audioFormat.getAudioSampleRate());
            link.put("audio_is_stereo", audioFormat.isStereo());
            link.put("is_shortcut", false);
            link.put("audio_user_only", false);
            link.put("max_time", 0);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.MEDIA, Action.START_AUDIO_STREAMING, r_id, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String genStopAudioStreaming() {
        String ret = null;
        try {
            Commands.JsonBase jb = genJsonBase(MsgType.MEDIA, Action.STOP_AUDIO_STREAMING, getRID());
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends an assistant inform message under a new id and links it to an earlier ask through
     * ask_rid. There is no try block, so an exception from building or serializing reaches the
     * caller instead of turning into a null return.
     */
    public static String genAiInform(String text, String language
            , Boolean is_response, Integer ask_rid) {
        String ret = null;
        int r_id = getRID();

        Map<String, Object> link = new HashMap<>();
        link.put("message", text);
        link.put("language", language);
        // immediate is written only when is_response is non-null, while ask_rid is put into the
        // map even when it is null.
        if (is_response != null)
            link.put("immediate", is_response);
        link.put("ask_rid", ask_rid);
        List<Map<String, Object>> metadata = new ArrayList<>();
        metadata.add(link);
        Commands.JsonBase jb = genJsonBase(MsgType.ASSISTANT, Action.INFORM, r_id, metadata);
        ret = gson.toJson(jb);

        return ret;
    }

    /**
     * channel and secure are written exactly as given, with no range check.
     */
    public static String genRequestBtSpp(int channel, boolean secure) {
        String ret = null;
        try {
            int r_id = getRID();
            Map<String, Object> link = new HashMap<>();
            link.put("channel", channel);
            link.put("secure", secure);

            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.CONNECTION, Action.REQUEST_BT_SPP, r_id, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Carries only the channel, without the secure flag that genRequestBtSpp sends.
     */
    public static String genStopBtSpp(int channel) {
        String ret = null;
        try {
            int r_id = getRID();
            Map<String, Object> link = new HashMap<>();
            link.put("channel", channel);

            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.CONNECTION, Action.STOP_BT_SPP, r_id, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Both arguments are optional, and a null leaves its key out, so genRequestSpeechToText(null,
     * null) sends a single empty map. recognize_only is written under the key continuous.
     */
    public static String genRequestSpeechToText(Integer timeout_ms, Boolean recognize_only) {
        String ret = null;
        try {
            int r_id = getRID();
            Map<String, Object> link = new HashMap<>();
            if (timeout_ms != null)
                link.put("timeout", timeout_ms);
            if (recognize_only != null)
                link.put("continuous", recognize_only);

            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.ASSISTANT, Action.REQUEST_SPEECH_TO_TEXT, r_id, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Acknowledges an ask_ai request under askID rather than a fresh getRID value, so the reply
     * carries the id of the ask it answers. message and language go out as empty strings.
     */
    public static String genAskAiResReceived(Integer askID, String language, String answer) {
        String ret = null;
        try {
            Map<String, Object> link = new HashMap<>();
            link.put("result", Utils.ErrorCode.AI_RES_RECEIVED);
            link.put("message", "");
            link.put("language", "");
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            // genJsonBase takes an int, so askID is unboxed here. A null askID throws
            // NullPointerException, which the catch turns into a null return.
            Commands.JsonBase jb = genJsonBase(MsgType.ASSISTANT, Action.ASK_AI, askID, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses the same reply-id rule as genAskAiResReceived and reports the AI_RES_PLAYED result with
     * no other keys.
     */
    public static String genAskAiResPlayed(Integer ask_rid) {
        String ret = null;
        try {
            Map<String, Object> link = new HashMap<>();
            link.put("result", Utils.ErrorCode.AI_RES_PLAYED);

            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.ASSISTANT, Action.ASK_AI, ask_rid, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * result holds the caller's code unchanged. message and language are added only when their
     * retry arguments are non-null, so genAskAiError(7, code, null, null) yields metadata whose
     * single map has only the key result.
     */
    public static String genAskAiError(Integer ask_rid, Integer result_code, String retry_text, String retry_lang) {
        String ret = null;
        try {
            Map<String, Object> link = new HashMap<>();
            link.put("result", result_code);

            if (retry_text != null)
                link.put("message", retry_text);
            if (retry_lang != null)
                link.put("language", retry_lang);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.ASSISTANT, Action.ASK_AI, ask_rid, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reports READY on the translation action rather than ask_ai, together with the caller's file
     * source under source.
     */
    public static String genAskAiTransReady(Integer ask_rid, Utils.FileSource fileSource, String retry_text, String retry_lang) {
        String ret = null;
        try {
            Map<String, Object> link = new HashMap<>();
            link.put("result", Utils.ErrorCode.READY);
            link.put("source", fileSource);

            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.ASSISTANT, Action.TRANSLATION, ask_rid, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same shape as genAskAiTransReady, but with the AI_RES_RECEIVED result.
     */
    public static String genAskAiTransResReceived(Integer ask_rid, Utils.FileSource fileSource, String language, String sessionID) {
        String ret = null;
        try {
            Map<String, Object> link = new HashMap<>();
            link.put("result", Utils.ErrorCode.AI_RES_RECEIVED);
            link.put("source", fileSource);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.ASSISTANT, Action.TRANSLATION, ask_rid, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Failure reply for translation: only result is sent, with no source.
     */
    public static String genAskAiTransError(Integer ask_rid, Integer result_code) {
        String ret = null;
        try {
            Map<String, Object> link = new HashMap<>();
            link.put("result", result_code);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.ASSISTANT, Action.TRANSLATION, ask_rid, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Replies to ask_persona under the caller's askID, and error_code goes into result unchanged.
     */
    public static String genAskPersonaRes(Integer askID, Utils.ErrorCode error_code) {
        String ret = null;
        try {
            Map<String, Object> link = new HashMap<>();
            link.put("result", error_code);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.ASSISTANT, Action.ASK_PERSONA, askID, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * append_mode goes under the key enable even when null, while client_key is included only when
     * non-null.
     */
    public static String genSetAppInteractionMode(Boolean append_mode, String client_key) {
        String ret = null;
        try {
            int r_id = getRID();
            Map<String, Object> link = new HashMap<>();
            link.put("enable", append_mode);
            if (client_key != null)
                link.put("client_key", client_key);
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.SETTINGS, Action.SET_APP_INTERACTION_MODE, r_id, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends one empty map in metadata, so the message carries a one-entry list where bodyless
     * requests such as genGetDeviceStatus carry none.
     */
    public static String genGetSupportFeature(){
        String ret = null;
        try {
            int r_id = getRID();
            Map<String, Object> link = new HashMap<>();
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.SETTINGS, Action.GET_SUPPORT_FEATURE, r_id, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String genGetLanguage(){
        String ret = null;
        try {
            int r_id = getRID();
            Map<String, Object> link = new HashMap<>();
            List<Map<String, Object>> metadata = new ArrayList<>();
            metadata.add(link);
            Commands.JsonBase jb = genJsonBase(MsgType.SETTINGS, Action.GET_LANGUAGE, r_id, metadata);
            ret = gson.toJson(jb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The caller chooses the id and getRID is not consulted, so the shared counter does not
     * advance. With no try block, serialization errors reach the caller.
     */
    public static String genPing(int r_id){

        Map<String, Object> link = new HashMap<>();
        List<Map<String, Object>> metadata = new ArrayList<>();
        metadata.add(link);
        Commands.JsonBase jb = genJsonBase(MsgType.SETTINGS, Action.PING, r_id, metadata);
        return gson.toJson(jb);
    }

    /**
     * Replaces a null metadata list with an empty one, so these builders never construct JsonBase
     * with null metadata. rid is an int here, which is why Integer ids passed by the reply
     * builders are unboxed at each call.
     */
    private static Commands.JsonBase genJsonBase(String msg_type, String action, int rid
            , List<Map<String, Object>> metadata){
        if(metadata == null){
            metadata = new ArrayList<>();
        }

        return new Commands.JsonBase(msg_type, action, rid, metadata);
    }



    /**
     * Overload for messages without metadata. It passes a new empty list, so the null check in the
     * other overload never fires on this path.
     */
    private static Commands.JsonBase genJsonBase(String msg_type, String action, int rid){
        return genJsonBase(msg_type, action, rid, new ArrayList<>());
    }

    /**
     * Expects a message Gson can parse. On a parse failure parseJSON yields null, and the getRid
     * call then throws NullPointerException.
     */
    public static Integer parseRID(String resMsg) {
        Commands.JsonBase jb = parseJSON(resMsg);
        return jb.getRid();
    }

    // Request id: random per-process base followed by a counter wrapping at 10000
    public static int getRID(){
        // The get and set are one atomic compare-and-set, so concurrent callers receive distinct
        // ids.
        int old_rid;
        int new_rid;
        do {
            old_rid = rid.get();
            // The modulo keeps the counter at four digits, so adding it to ridbase * 10000 never
            // carries into the base digits.
            new_rid = (old_rid + 1) % 10000;
        } while (!rid.compareAndSet(old_rid, new_rid));
        // With ridbase 4321 and rid 1, the first call returns 43210001 and leaves rid at 2. When
        // rid is 9999 the call returns 43219999 and resets rid to 0, so the next id is 43210000.
        return ridbase.get() * 10000 + old_rid;
    }

    /**
     * Any exception from Gson, such as one for malformed JSON, is swallowed and reported as null,
     * so callers must check the result.
     */
    public static Commands.JsonBase parseJSON(String resMsg) {
        try {
            return gson.fromJson(resMsg, Commands.JsonBase.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true for the four listed actions whatever the msg_type. Switching on a null String
     * throws NullPointerException, so cmd must carry an action.
     */
    public static Boolean isNeedToResponseCommand(Commands.JsonBase cmd) {
        switch (cmd.getAction()) {
            case Action.RECORD_VIDEO:
            case Action.ASK_AI:
            case Action.ASK_PERSONA:
            case Action.TRANSLATION:
                return true;
        }
        return false;
    }

    /**
     * Decides by msg_type, then by action, then by whether the first metadata entry has a result
     * key, and any combination not listed ends at false. Only the first entry is examined, and for
     * the listed actions that entry must exist.
     */
    public static Boolean isFileReceiveCommand(Commands.JsonBase cmd) {
        switch (cmd.getMsg_type()) {
            case CommandHelper.MsgType.FEEDBACK:
                switch (cmd.getAction()) {
                    case CommandHelper.Action.GET_FILE:
                    case CommandHelper.Action.GET_AUDIO_DUMP:
                        // The key looked up is result, as the reply builders write it.
                        return cmd.getMetadata().get(0).containsKey("result");
                }
                // This break keeps an unmatched feedback action from falling through into the
                // media case.
                break;
            case CommandHelper.MsgType.MEDIA:
                switch (cmd.getAction()) {
                    case CommandHelper.Action.GET_THUMBNAIL:
                    case CommandHelper.Action.GET_PHOTO_P2P:
                    case CommandHelper.Action.GET_VIDEO_P2P:
                        return cmd.getMetadata().get(0).containsKey("result");
                }
                break;
            case CommandHelper.MsgType.ASSISTANT:
                switch (cmd.getAction()) {
                    case CommandHelper.Action.REQUEST_VOICE_DATA:
                        return cmd.getMetadata().get(0).containsKey("result");
                    // For ask_ai and translation the test is inverted, so a message counts only
                    // when it lacks result. The ask_ai and translation replies built above all put
                    // result and so return false, while a translation message whose first entry is
                    // an empty map returns true.
                    case CommandHelper.Action.ASK_AI:
                    case CommandHelper.Action.TRANSLATION:
                        return !cmd.getMetadata().get(0).containsKey("result");
                }
                break;
        }
        return false;
    }
}

/*
 * Holds the string keys that name events when they are dispatched and subscribed through
 * NativeEventDispatcher. Listeners match on exact string equality, so the same text must be used
 * on both sides.
 */
package com.htc.glassesca.bridge

object NativeEvent {
  const val WIFI_CONNECTION_STATE_CHANGED = "event_wifi_connection_state_changed"
  const val WIFI_COMMAND_RECEIVED = "event_wifi_command_received"
  const val WIFI_FILE_RECEIVING = "event_wifi_file_receiving"
  const val WIFI_FILE_RECEIVED = "event_wifi_file_received"
  const val WIFI_FILE_RECEIVED_ERROR = "event_wifi_file_received_error"
  /**
   * BluetoothModule.enableEventListener subscribes only to the five BLE keys and the two BT_SPP
   * keys.
   */
  const val BLE_CONNECTION_STATE_CHANGED = "event_ble_connection_state_changed"
  const val BLE_GATT_COMMAND_RECEIVED = "event_ble_gatt_command_received"
  const val BLE_GATT_FILE_RECEIVED = "event_ble_gatt_file_received"
  const val BLE_GATT_FILE_RECEIVED_ERROR = "event_ble_gatt_file_received_error"
  const val BLE_GATT_RSSI_RECEIVED = "event_ble_gatt_rssi_received"
  const val BT_SPP_AUDIO_CONNECTION_STATE_CHANGED =
      "event_bt_spp_audio_connection_state_changed"
  const val BT_SPP_VIDEO_CONNECTION_STATE_CHANGED =
      "event_bt_spp_video_connection_state_changed"
  const val AUDIO_MEDIA_PLAYBACK_STATE_CHANGED =
      "event_audio_media_playback_state_changed"
  // NativeTimer
  const val NATIVE_TIMER = "event_native_timer"

  // Database
  const val RESTORING_DATABASE = "restoring_database"
}

/*
 * Names the cipher options, none or one TLS PSK suite, as strings.
 */
package com.htc.glassesca.mock

enum class CipherType(val value: String){
    NONE("none"),
    TLS_PSK_WITH_AES_128_GCM_SHA256("TLS_PSK_WITH_AES_128_GCM_SHA256");
  }

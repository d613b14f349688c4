package com.htc.glassesca.mock

/**
 * Stands in for the React Native marker of methods exposed to script code; it changes nothing here.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

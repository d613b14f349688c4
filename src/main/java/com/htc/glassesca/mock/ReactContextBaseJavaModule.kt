package com.htc.glassesca.mock

/**
 * Stands in for the React Native base class of native modules; a module only names itself.
 */
abstract class ReactContextBaseJavaModule {
  abstract fun getName(): String
}

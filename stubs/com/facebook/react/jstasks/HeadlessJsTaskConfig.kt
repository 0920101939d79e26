// Stand-in for React Native's headless task config: the task's name, its data, its timeout in ms
// (0 for none) and whether it may run while the app is in front.
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(val taskKey: String, val data: WritableMap, val timeout: Long, val allowedInForeground: Boolean)

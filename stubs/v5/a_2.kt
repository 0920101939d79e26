// Stand-in for React Native's headless task config, under the name the code gives: the task's name,
// its data, its timeout in ms (0 for none) and whether it may run while the app is in front.
package v5

import com.facebook.react.bridge.WritableMap

class a_2(val taskKey: String, val data: WritableMap, val timeout: Long, val allowedInForeground: Boolean)

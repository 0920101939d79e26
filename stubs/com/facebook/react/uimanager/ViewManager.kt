// Stand-in for React Native's ViewManager: the type of a package's native views (none here).
package com.facebook.react.uimanager

abstract class ViewManager<T, C>

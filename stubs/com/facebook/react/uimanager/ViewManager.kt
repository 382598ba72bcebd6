// Stand-in for React Native's ViewManager; this app has no native views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>

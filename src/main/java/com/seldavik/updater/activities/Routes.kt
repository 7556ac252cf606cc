/*
 * Five string route names for navigation, one constant per screen.
 */
package com.seldavik.updater.activities

// Navigation route names
object Routes {
    const val HOME_SCREEN = "home_screen"
    const val BT_DEVICES_SCREEN = "bt_device_list_screen"
    const val CAN_DEVICES_SCREEN = "can_device_list_screen"
    const val SETTINGS1_SCREEN = "settings1_screen"
    const val SETTINGS2_SCREEN = "settings2_screen"
}

/*
 * Function object that returns the app_name message from the Controller singleton's sourceManager.
 */
package com.gallavio.folders

import com.gallavio.client.controller.Controller

class AppNameProvider : () -> String {
    override fun invoke(): String {
        val controller: Controller = Controller.getInstance()
        return controller.sourceManager.getMessage("app_name")
    }
}

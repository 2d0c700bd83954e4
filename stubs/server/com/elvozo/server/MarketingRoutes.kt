/*
 * SERVER REPLACEMENT: the marketing area's endpoints, one installer per tool, each in its own file.
 */
package com.elvozo.server

fun ElvozoServer.installMarketingRoutes() {
    installLiveRoutes()
    installMarketingVideoRoutes()
    installMaterialsRoutes()
    installProfessionalMarketingRoutes()
}

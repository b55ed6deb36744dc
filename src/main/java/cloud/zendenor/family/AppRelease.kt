/*
 * Holds a parsed release's version code, display name and APK location.
 */
package cloud.zendenor.family

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
)

/*
 * Only a strictly higher candidate version code counts as newer.
 */
package cloud.zendenor.family

object Versioning {
    fun isNewer(candidate: Int, installed: Int): Boolean = candidate > installed
}

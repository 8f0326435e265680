/*
 * Declares an empty interface with no members.
 */
package dispatch

interface LifecycleListener

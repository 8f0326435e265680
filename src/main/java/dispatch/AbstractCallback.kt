/*
 * Declares an empty abstract base class with no members.
 */
package dispatch

abstract class AbstractCallback

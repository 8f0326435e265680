/*
 * Joins the dispatch callback base with lifecycle listening for schedulers.
 */
package app.scheduling

import dispatch.AbstractCallback
import dispatch.LifecycleListener

abstract class SchedulerBase : AbstractCallback(), LifecycleListener

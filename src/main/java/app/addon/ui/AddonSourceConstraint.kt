/*
 * Wraps a list of items and an integer kind, and serves both as a grouping source and as a set of
 * work constraints. As a grouping, it iterates the items and keys each one by stream shape when
 * kind is 0, or by sports league for any other kind. The secondary constructor fills the list with
 * seven tracker-backed constraints, four of them sharing the network tracker. isMet treats the
 * items as constraints to decide whether pending work may run.
 */
package app.addon.ui

import constraintcheck.ConstraintCheckLog
import constraints.Constraint
import constraints.MeteredConstraint
import constraints.NotRoamingConstraint
import constraints.TrackerConstraint
import logging.WorkLog
import tracking.DeviceTrackers
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.shape
import tv.mitalin.iptv.data.sports.SportsEvent
import workspec.PendingWork

internal class AddonSourceConstraint(
    private val items: List<*>,
    private val kind: Int,
) : Grouping<Any?, Any?> {
    constructor(trackers: DeviceTrackers) : this(
        trackers.networkTracker.let { network ->
            listOf(
                TrackerConstraint(trackers.chargingTracker, 0),
                TrackerConstraint(trackers.batteryTracker),
                TrackerConstraint(trackers.storageTracker, 4),
                TrackerConstraint(network, 2),
                TrackerConstraint(network, 3),
                NotRoamingConstraint(network),
                MeteredConstraint(network),
            )
        },
        2,
    )

    override fun sourceIterator(): Iterator<Any?> = items.iterator()

    override fun keyOf(element: Any?): Any? = when (kind) {
        0 -> (element as AddonStream).shape()
        else -> (element as SportsEvent).league
    }

    /**
     * Work passes only when no applicable constraint is constrained by its tracker's current
     * state; any that block it are logged by class name at debug level.
     */
    fun isMet(work: PendingWork): Boolean {
        val unmet = ArrayList<Constraint>()
        for (item in items) {
            val constraint = item as Constraint
            if (constraint.appliesTo(work) && constraint.isConstrained(constraint.tracker.currentState())) {
                unmet.add(constraint)
            }
        }
        if (unmet.isNotEmpty()) {
            WorkLog.get().debug(
                ConstraintCheckLog.TAG,
                "Work ${work.id} constrained by ${unmet.joinToString(transform = { it.javaClass.simpleName })}",
            )
        }
        return unmet.isEmpty()
    }
}

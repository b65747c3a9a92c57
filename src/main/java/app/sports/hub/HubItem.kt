package app.sports.hub

/** One row of the sports hub list: a rail ([SportsRail]), an event ([EventDay]) or a header ([SportsDay]). */
abstract class HubItem

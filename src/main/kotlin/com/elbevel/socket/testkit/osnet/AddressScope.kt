package com.elbevel.socket.testkit.osnet

/**
 * Routing scope of a local address. Declared from narrowest to widest, so the widest scope
 * of several addresses is their maximum.
 *
 * - [Absent] — no address of that family.
 * - [LinkLocal] — usable on the attached link only.
 * - [SiteLocal] — private to the site, not routable on the public Internet.
 * - [Global] — globally routable unicast.
 */
public enum class AddressScope { Absent, LinkLocal, SiteLocal, Global }

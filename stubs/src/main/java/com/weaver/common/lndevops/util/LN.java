/*
 * Stand-in for outside code that no registry serves: the licence utility bean of the platform's maker.
 * A licence service can't be had, so this stand-in grants nothing: it holds no key and reads no licence,
 * and nothing in it can report a valid licence. The project's code only looks the bean up.
 */
package com.weaver.common.lndevops.util;

/**
 * Licence bean that grants nothing.
 */
public class LN {
}

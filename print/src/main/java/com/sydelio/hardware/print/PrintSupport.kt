/*
 * Declares an empty class with no members, state or behavior.
 */
package com.sydelio.hardware.print

class PrintSupport

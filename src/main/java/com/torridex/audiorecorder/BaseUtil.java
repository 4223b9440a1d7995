/*
 * Declares an empty abstract class with no members.
 */
package com.torridex.audiorecorder;

public abstract class BaseUtil {
}

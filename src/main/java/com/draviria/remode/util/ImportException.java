/*
 * Signals a failed channel file import and carries no message or cause.
 */
package com.draviria.remode.util;

import java.io.IOException;

public class ImportException extends IOException {
}

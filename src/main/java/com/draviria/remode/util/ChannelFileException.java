/*
 * Checked IOException subtype that adds no fields, constructors or messages.
 */
package com.draviria.remode.util;

import java.io.IOException;

public class ChannelFileException extends IOException {}

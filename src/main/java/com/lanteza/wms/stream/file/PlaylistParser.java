/*
 * Declares a public class with no fields or methods, so it holds no state and defines no
 * behaviour.
 */
package com.lanteza.wms.stream.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class PlaylistParser
{

}

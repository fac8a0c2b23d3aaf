// Stand-in for Capacitor 2's JSArray: a JSON array passed from a plug-in to the web side.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}

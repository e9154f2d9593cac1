// Stand-in for the AR System Java API (not served by any registry here): an entry's values by field id.
package com.bmc.arsys.api;

import java.util.HashMap;

@SuppressWarnings("serial")
public class Entry extends HashMap<Integer, Value> {
}

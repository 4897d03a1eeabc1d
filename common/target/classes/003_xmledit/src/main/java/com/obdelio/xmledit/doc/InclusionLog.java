package com.obdelio.xmledit.doc;

import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects the first marked and first non-marked data comments, and the locations of included
 * resources grouped by base URL.
 */
public final class InclusionLog
{
    private String firstNonMarked;
    private String firstMarked;
    private HashMap resources = new HashMap(); // URL -> String[]

    public InclusionLog() {}

    /**
     * Records location under base unless that base already lists an equal string. A null base or
     * location is ignored, and the comment argument is not stored. Locations keep the order in
     * which they were first added.
     */
    public void includingResource(String comment, URL base, String location)
    {
        if (base == null || location == null) {
            return;
        }

        String[] locations = (String[]) resources.get(base);

        if (locations != null) {
            boolean canAdd = true;
            int n = locations.length;
            for (int i = 0; i < n; i++) {
                if (location.equals(locations[i])) {
                    canAdd = false;
                    break;
                }
            }

            if (canAdd) {
                // Each new location copies the whole array into one a slot larger. Adding k
                // distinct locations to one base therefore copies O(k²) references.
                String[] newLocations = new String[n + 1];
                System.arraycopy(locations, 0, newLocations, 0, n);
                newLocations[n] = location;
                resources.put(base, newLocations);
            }
        } else {
            resources.put(base, new String[] { location } );
        }
    }

    /**
     * Keeps only the first comment seen for each kind, and later calls never overwrite it. A null
     * comment leaves the slot open for the next call.
     */
    public void includedData(String comment, boolean marked)
    {
        if (marked) {
            if (firstMarked == null) {
                firstMarked = comment;
            }
        } else {
            if (firstNonMarked == null) {
                firstNonMarked = comment;
            }
        }
    }

    /**
     * Merges only the other log's resources, not its first marked and non-marked comments.
     * includingResource drops locations already listed under the same base.
     */
    public void addResources(InclusionLog log)
    {
        for (Iterator i = log.resources.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            URL base = (URL) entry.getKey();
            String[] locations = (String[]) entry.getValue();
            for (int j = 0; j < locations.length; j++) {
                includingResource("", base, locations[j]);
            }
        }
    }

    public boolean isEmpty()
    {
        return (firstNonMarked == null && firstMarked == null &&
            resources.size() == 0);
    }

    public String getFirstNonMarked()
    {
        return firstNonMarked;
    }

    public String getFirstMarked()
    {
        return firstMarked;
    }

    /**
     * Returns the live map, keyed by URL with String[] values. Changes made through it affect this
     * log.
     */
    public HashMap getResources()
    {
        return resources;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());
        buffer.append("[\n");
        if (firstNonMarked != null) {
            buffer.append("  firstNonMarked=");
            buffer.append(firstNonMarked);
            buffer.append('\n');
        }

        if (firstMarked != null) {
            buffer.append("  firstMarked=");
            buffer.append(firstMarked);
            buffer.append('\n');
        }

        if (resources.size() > 0) {
            Map.Entry[] entries = new Map.Entry[resources.size()];
            resources.entrySet().toArray(entries);
            // Entries are sorted by URL external form so the output does not depend on HashMap
            // iteration order.
            if (entries.length > 1) {
                Arrays.sort(entries, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Map.Entry e1 = (Map.Entry) o1;
                        Map.Entry e2 = (Map.Entry) o2;
                        return ((URL)e1.getKey()).toExternalForm().
                            compareTo(((URL)e2.getKey()).toExternalForm());
                    }
                });
            }

            for (int i = 0; i < entries.length; i++) {
                Map.Entry entry = entries[i];
                buffer.append("  - ");
                buffer.append(entry.getKey()); // URL
                buffer.append('\n');

                String[] locations = (String[]) entry.getValue();
                for (int j = 0; j < locations.length; j++) {
                    buffer.append("    * ");
                    buffer.append(locations[j]);
                    buffer.append('\n');
                }
            }
        }

        buffer.append(']');
        return buffer.toString();
    }
}

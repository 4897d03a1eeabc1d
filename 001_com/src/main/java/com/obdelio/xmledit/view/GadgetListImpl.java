/*
 * Growable gadget array whose size and list are public for direct reading; only list[0 .. size -
 * 1] are valid entries. Appends grow the array by doubling, and removeAll resets size and replaces
 * the array when it held many entries.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.Gadget;

public final class GadgetListImpl implements GadgetList {
    public int size;
    public Gadget list[];

    private static final int CAPACITY_LIMIT = 100;

    public GadgetListImpl() {
        this.size = 0;
        this.list = new Gadget[0]; // empty
    }

    public void appendGadget(Gadget gadget) {
        if (size + 1 > list.length) { // need to grow list ?
            // Grows to at least 10 slots, then by doubling: 0, 10, 20, 40.
            int capacity = Math.max(10, 2 * list.length);
            Gadget newList[] = new Gadget[capacity];

            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }

            list = newList;
        }

        // Add new gadget to list.
        list[size++] = gadget;
    }

    public void appendGadgets(Gadget newGadgets[], int offset, int length) {
        if (size + length > list.length) { // need to grow list ?
            // Takes the larger of the needed size and double the length: size 3, length 10 and 20
            // new gadgets give 23 slots.
            int capacity = Math.max(size + length, 2 * list.length);
            Gadget newList[] = new Gadget[capacity];

            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }

            list = newList;
        }

        // Add new gadgets to list.
        System.arraycopy(newGadgets, offset, list, size, length);
        size += length;
    }

    public void removeAll() {
        // More than 100 held entries get a fresh 100-slot array; otherwise old references stay in
        // the array past size.
        if (size > CAPACITY_LIMIT) {
            list = new Gadget[CAPACITY_LIMIT];
        }

        size = 0;
    }
}

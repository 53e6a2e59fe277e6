/*
 * Groups memory, inner storage and a list of external volumes. The first two are final and created
 * eagerly, so callers fill them in place, and the list is returned live.
 */
package com.letv.tracker.env;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory, inner storage and external volumes of the device; sizes are KB strings.
 */
public class Storage {

    private final Memory memory = new Memory();
    private final ExternalStorage innerStorage = new ExternalStorage();
    /**
     * The order of addExternalStorage calls is the volume index: the first volume added is index
     * 0, the second index 1, and so on.
     */
    private final List<ExternalStorage> externalStorage = new ArrayList<ExternalStorage>();

    public Memory getMemory() {
        return memory;
    }

    public ExternalStorage getInnerStorage() {
        return innerStorage;
    }

    public List<ExternalStorage> getExternalStorage() {
        return externalStorage;
    }

    public void addExternalStorage(ExternalStorage storage) {
        externalStorage.add(storage);
    }

    public static class Memory {

        private String capacity;

        public void setCapacity(String capacity) {
            this.capacity = capacity;
        }

        public String getCapacity() {
            return capacity;
        }
    }
}

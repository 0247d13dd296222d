package com.brimelia.util.mvc;

import com.brimelia.util.Tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** The base class of all Models.
 *
 */
public abstract class Model implements Iterable<Property<?>>{


    /**
     * propertyNames returns null here. propertyCount, getPropertyName, iteration, clearWatchers
     * and the copy methods throw NullPointerException on NO_MODEL.
     */
    public static final Model NO_MODEL = new Model() {
        public void setProperty(String name, Property<?> property) {}
        public Set<String> propertyNames() { return null; }
        public Property<?> getProperty(String name) { return null; }
    };


    /** Get a set of property names, e.g. Model.propertyNameSet("age", "gender") */
    public static Set<String> propertyNameSet(String... propertyNames) {
        Set<String> set = new HashSet<String>();
        for(String name: propertyNames) {
            set.add(name);
        }
        return set;
    }


    /** Creates a Model whose properties can be added and removed at runtime. */
    public static Model createMutableModel() {
        return new MutableModel();
    }


    /**
     * The model is backed by an unsynchronized HashMap, so name iteration order is unspecified.
     */
    private static class MutableModel extends Model {

        private Map<String, Property<?>> mProperties;

        public MutableModel() {
            mProperties = new HashMap<String, Property<?>>();
        }



        public Set<String> propertyNames() {
            return mProperties.keySet();
        }
        public Property<?> getProperty(String name) {
            return mProperties.get(name);
        }


        public void setProperty(String name, Property<?> property) {
            // A null property removes the entry; deleteProperty relies on this.
            if (property == null) {
                mProperties.remove(name);
            } else {
                mProperties.put(name, property);
            }
        }



        /**
         * The clone is an empty model. copy fills it through clonePropertiesFrom.
         */
        public Model clone() throws CloneNotSupportedException {
            return new MutableModel();
        }
    }



    /** Sets the same property instance under the given name in each of the models. */
    public static void merge(String name, Property<?> ref, Model...models) {
        // Every model receives the same instance, so a value change through one is seen by all of
        // them.
        assert(name != null);
        assert(ref != null);
        for(Model model: models) {
            model.setProperty(name, ref);
        }
    }










    // Add and Retrieve Properties -----------------------------------------------------------------

    /** Creates a Property without assigning it to this Model. */
    public final <T> Property<T> newProperty(T value) {
        return Property.from(this, value);
    }
    

    /** Ensures property with given name by either getting or adding it with Property.from(value) */
    public final <T> Property<T> defineProperty(String name, T value) {
        // An existing property keeps its instance and watchers and is only configured, so no value
        // change event fires.
        Property<T> property = getTypedProperty(name);
        if (property == null) {
            property = Property.from(this, value);
            setProperty(name, property);
        } else {
            property.configure(value);
        }
        return property;
    }

    /** Gets a property by a name and removes it from the Model. */
    public final <T> Property<T> deleteProperty(String name) {
        Property<T> prop = getTypedProperty(name);
        // On models whose setProperty ignores null, such as NO_MODEL, the property is not removed.
        setProperty(name, null);
        return prop;
    }



    // Query Properties --------------------------------------------------------------------------------

    abstract public Set<String> propertyNames();
    abstract public Property<?> getProperty(String name);
    abstract public void setProperty(String name, Property<?> property);

    /** Checks whether property with a name exists in the model. */
    public final boolean containsProperty(String name) {
        return getProperty(name) != null;
    }

    /** Checks whether property is added to this Model. */
    public final boolean containsProperty(Property<?> property) {
        return getPropertyName(property) != null;
    }


    /** The number of properties in this model. */
    public final int propertyCount() {
        return propertyNames().size();
    }

    public final <T> Property<T> getTypedProperty(String name) {
        // The cast is unchecked. A wrong T fails only where the caller uses the value, with
        // ClassCastException.
        return (Property<T>)getProperty(name);
    }

    /**
     * This is a linear scan by identity. If one property is stored under several names, the first
     * name in iteration order is returned.
     */
    public final <T> String getPropertyName(Property<T> property) {
        for(String name : propertyNames()) {
            Property<?> p = getProperty(name);
            if (p == property) {
                return name;
            }
        }
        return null;
    }





    // Set and Get Property Values -------------------------------------------------------------------

    /** Gets the property's value.
     *
     * If no property by a name exists null is returned.
     */
    public final <T> T getPropertyValue(String name) {
        Property<T> property = getTypedProperty(name);
        return property == null ? null : property.getValue();
    }


    /** Sets the property's value and triggers the update mechanim on the property. 
     *
     * If no such property exists the operation is ignored.
     */
    public final <T> void setPropertyValue(String name, T value) {
        Property<T> property = getTypedProperty(name);
        if (property != null) {
            property.setValue(value);
        }
    }

    /** Updates the property with value, but doesn't fire a value change event.
     *
     * If no such property exists the operation is ignored.
     */
    public final <T> void configureProperty(String name, T value) {
        Property<T> property = getTypedProperty(name);
        if (property != null) {
            property.configure(value);
        }
    }

    /** Updates the property's watchers even if its value and version doesn't change.
     *
     * If no such property exists the operation is ignored.
     */
    public final <T> void updateProperty(String name) {
        Property<T> property = getTypedProperty(name);
        if (property != null) {
            property.update();
        }
    }

    /** Clears the watchers from every property.  
     * 
     * This method does not clear the properties or their values.
     */
    public final void clearWatchers() {
        for(String propertyName : propertyNames()) {
            Property<?> property = getProperty(propertyName);
            if (property != null) {
                property.clear();
            }
        }
    }


    /** Adds all properties to output, creating a list if output is null. */
    @SuppressWarnings("unchecked")
    public Collection<Property<?>> getAllProperties(Collection<Property<?>> output) {
        if (output == null) {
            output = new ArrayList<Property<?>>();
        }
        for(String name : propertyNames()) {
            output.add(getProperty(name));
        }
        return output;
    }

    /** Iterate over the properties. */
    public Iterator<Property<?>> iterator() {
        final Iterator<String> nameIt = propertyNames().iterator(); 
        return new Iterator<Property<?>>() {

            public boolean hasNext() {
                return nameIt.hasNext(); 
            }

            public Property<?> next() {
                return getProperty(nameIt.next());
            }

            public void remove() {
                // For MutableModel the key set is backed by the map, so this removes the property
                // from the model.
                nameIt.remove(); 
            }

        };
    }




    public void mergePropertiesFrom(Model proto) {
        for(String propertyName : proto.propertyNames()) {
            // Instances are shared, not cloned, and existing properties with the same names are
            // replaced.
            Property<?> prop = proto.getProperty(propertyName);
            setProperty(propertyName, prop);
        }
    }

    /** Clones the properties of proto, sharing only the ones named in mergedPropertyNames. */
    public void clonePropertiesFrom(Model proto, String... mergedPropertyNames) {
        for(String propertyName : proto.propertyNames()) {
            Property<?> prop = proto.getProperty(propertyName);
            // A null mergedPropertyNames clones every property.
            if (mergedPropertyNames != null && Tools.arrayContains(mergedPropertyNames, propertyName)) {
                setProperty(propertyName, prop);
            } else {
                try {
                    setProperty(propertyName, prop.clone());
                } catch(Exception e) {
                    // If a clone fails, that name keeps whatever this model already had under it.
                    e.printStackTrace();
                }
            }
        }
    }

    /** Clone this Model by cloning all containing properties. */
    public Model copy(String... mergedPropertyNames) throws CloneNotSupportedException {
        // A Model subclass that neither overrides clone nor implements Cloneable makes this throw
        // CloneNotSupportedException.
        Model copy = (Model)clone();
        copy.clonePropertiesFrom(this, mergedPropertyNames);
        return copy;

    }

    public Model mutableCopy(String... mergedPropertyNames) {
        // The result is always a MutableModel, whatever type this model is.
        Model copy = new MutableModel();
        copy.clonePropertiesFrom(this, mergedPropertyNames);
        return copy;
    }

    public String stringOfProperties() {
        StringBuilder buf = new StringBuilder();
        buf.append("{\n");
        for(String name : propertyNames()) {
            Property<?> prop = getProperty(name);
            // The watchers of each property are printed, not its value.
            buf.append('\t').append(name).append(": ").append(prop.getWatchers()).append('\n');
        }
        return buf.append('}').toString();
    }
    






}

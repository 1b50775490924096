package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Service;

import java.util.Comparator;

/**
 * Enum that represents the ordering of the services.
 */
public enum GetServicesSortOrder {

    /**
     * Services will be sorted by name in alphabetical order (ascending), ignoring case.
     */
    ALPHABETICALLY {
        @Override
        public Comparator<Service> getComparator() {
            return new Comparator<Service>() {
                @Override
                public int compare(Service lhs, Service rhs) {
                    // Names must be non-null or this throws NullPointerException. Lowercasing uses
                    // the default locale, so results can differ between device locales.
                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                }
            };
        }
    },

    /**
     * Services will be sorted by price in ascending order with names as secondary sorter.
     */
    PRICE_ASC {
        @Override
        public Comparator<Service> getComparator() {
            return new Comparator<Service>() {
                @Override
                public int compare(Service lhs, Service rhs) {
                    // Prices must be non-null. Equal prices fall back to case-insensitive name
                    // order so the sort is total.
                    int compared = lhs.getOnlinePrice().compareTo(rhs.getOnlinePrice());

                    if (compared == 0) {
                        compared = ALPHABETICALLY.getComparator().compare(lhs, rhs);
                    }

                    return compared;
                }
            };
        }
    },

    /**
     * Services will be sorted by price in descending order with names as secondary sorter.
     */
    PRICE_DESC {
        @Override
        public Comparator<Service> getComparator() {
            return new Comparator<Service>() {
                @Override
                public int compare(Service lhs, Service rhs) {
                    // Operands are swapped to get descending price. The tie-break keeps lhs, rhs
                    // order, so at equal price "barre" still precedes "Yoga" in both price orders.
                    int compared = rhs.getOnlinePrice().compareTo(lhs.getOnlinePrice());

                    if (compared == 0) {
                        compared = ALPHABETICALLY.getComparator().compare(lhs, rhs);
                    }

                    return compared;
                }
            };
        }

    };

    /**
     * Gets the comparator for this enum object.
     * @return the comparator for this enum object.
     */
    public abstract Comparator<Service> getComparator();
}

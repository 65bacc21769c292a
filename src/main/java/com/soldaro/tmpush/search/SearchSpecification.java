/*
 * Declares the vocabulary of search conditions, the fields and comparisons, along with the
 * Serializable condition record that LocalSearch collects. Extending Serializable lets a whole
 * search travel in an Intent.
 */
package com.soldaro.tmpush.search;

import java.io.Serializable;

/**
 * What a search asks for: conditions on message fields.
 */
public interface SearchSpecification extends Serializable {

    enum Attribute {
        CONTAINS,
        EQUALS,
        NOT_EQUALS
    }

    enum Searchfield {
        SUBJECT,
        SENDER,
        READ,
        FLAGGED,
        FOLDER
    }

    /**
     * One condition: field, value and how they compare.
     */
    class SearchCondition implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The fields are final and set in the constructor, so a condition never changes after it
         * is built.
         */
        public final Searchfield field;
        public final String value;
        public final Attribute attribute;

        public SearchCondition(Searchfield field, Attribute attribute, String value) {
            this.field = field;
            this.attribute = attribute;
            this.value = value;
        }
    }
}

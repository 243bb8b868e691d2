/*
 * Single-method supplier of a table-name suffix string, named by AddTableSuffix.
 */
package com.velrotia.jpa;

public interface TableSuffixCreator {
    String getTableSuffix();
}

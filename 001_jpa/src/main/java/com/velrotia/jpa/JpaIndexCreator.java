/*
 * Creates indexes for four table groups through the EntityManagerWrapper given to
 * setEntityManagerWrapper.
 */
package com.velrotia.jpa;

public interface JpaIndexCreator {

    void createPerfTableIndex();

    void createConfTableIndex();

    void createAlarmTableIndex();

    void createResTableIndex();

    void setEntityManagerWrapper(EntityManagerWrapper entityManagerWrapper);
}

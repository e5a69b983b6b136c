/*
 * Declares the operations on check storage: batch insert, delete and update, clearing, counts,
 * full listing and lookup by id.
 */
package com.melvetia.mobilpdks_puantor.Room;

import java.util.List;

public interface CheckDao {

    long[] insert(Check... checks);

    void delete(Check... checks);

    void update(Check... checks);

    void nukeChecks();

    int getCheckCount(String check_type);

    int getAllCount();

    List<Check> getAllChecks();

    Check getCheck(int id);
}

/*
 * Declares storage for the FamilyMember users of a label, keyed by label id. It covers deleting,
 * bulk saving, reading one or all, finding by user id, and clearing everything; failures surface
 * as IOException.
 */
package com.gallavio.dal;

import com.gallavio.client.storage.Table;

import java.io.IOException;
import java.util.List;

import family.FamilyMember;

public interface LabelUserRepository {

    int deleteLabelUsers(long labelId) throws IOException;

    FamilyMember getLabelUser(long labelId) throws IOException;

    void saveLabelUsers(List<FamilyMember> members) throws IOException, Table.BulkOperationException;

    List<FamilyMember> getLabelUsers(long labelId) throws IOException;

    FamilyMember getLabelUserByUserId(String userId, long labelId) throws IOException;

    void reset() throws IOException;
}

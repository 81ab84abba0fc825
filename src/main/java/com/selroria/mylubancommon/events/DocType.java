/*
 * Pairs a relation type code with the list of document info records under it.
 */
package com.selroria.mylubancommon.events;

import java.util.List;

public class DocType {
    public int relType; // doc type
    public List<GetProjDocEvent.DocInfo> docList; // doc info

    /**
     * Stores the list reference as passed, without copying.
     */
    public DocType(int relType, List<GetProjDocEvent.DocInfo> docList) {
        this.relType = relType;
        this.docList = docList;
    }
}

package net.daum.android.air.domain;

import java.util.HashMap;
import java.util.Vector;

public class Sequences {
    // 사용자 키 ( gid 또는 user id ) : 시퀀스 Vector
    public HashMap<String, Vector<Long>> sequenceMap = new HashMap<String, Vector<Long>>();
    // 사용자 키 ( gid 또는 user id ) : 본인이 보낸 메시지 시퀀스 Vector
    public HashMap<String, Vector<Long>> sentSequenceMap = new HashMap<String, Vector<Long>>();

    /**
     * Counts user keys in both maps, not the seqs they hold; a key present in both maps counts
     * twice.
     */
    public int size() {
        return sequenceMap.size() + sentSequenceMap.size();
    }
}

/*
 * Presents elements offset through endExclusive-1 of another ReadOnlyList as a list, without
 * copying them. The range is checked once against the backing list's size at construction, and the
 * size is then fixed. get checks against that size and adds offset: offset 2 and end 5 give size
 * 3, and get(0) reads list.get(2).
 */
package app.dns;

import java.util.RandomAccess;

import app.tunnel.DnsPacket;
import app.tunnel.HashUtils;
import kotlin.jvm.internal.Intrinsics;

public final class SubList extends ReadOnlyList implements RandomAccess {
    public final ReadOnlyList list;
    public final int offset;
    public final int size;

    public SubList(ReadOnlyList list, int offset, int endExclusive) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.list = list;
        this.offset = offset;
        DnsPacket.checkRange(offset, endExclusive, list.elementCount());
        this.size = endExclusive - offset;
    }

    @Override
    public final int elementCount() {
        return this.size;
    }

    @Override
    public final Object get(int index) {
        int i = this.size;
        if (index < 0 || index >= i) {
            throw new IndexOutOfBoundsException(HashUtils.describeIndex(index, i, "index: ", ", size: "));
        }
        ReadOnlyList readOnlyList = this.list;
        return readOnlyList.get(this.offset + index);
    }
}

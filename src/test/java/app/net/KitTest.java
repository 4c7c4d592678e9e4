/*
 * Plain JUnit checks for app.net's non-Android helpers. They pin the check values the decoders
 * compute, the default ConstantHolder instance, Java serialization of Range, and index dispatch
 * from DispatchTask into a Pool. Each test builds its own objects and shares no state.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class KitTest {
    // The decoders' checks reach Codec.hashCodeOf; their hidden strings are "", whose hash is 0.
    @Test
    public void decodersCheckThroughHashCodeOf() {
        // The expected numbers are fixed outputs, so any change in how the checks are computed
        // shows up here as a mismatch.
        assertEquals(1746776, ByteDecoder.computeCheck());
        assertEquals(0xdbf2, HexDecoderWithKey.keySeed());
    }

    // The hidden-string holders compile and load.
    @Test
    public void constantHolderDefaultsToDecoder() {
        assertTrue(ConstantHolder.defaultInstance instanceof ConstantDecoder);
    }

    // Range: start and stop out, the same two back, beyond one byte too.
    @Test
    public void rangeWritesAndReadsStartAndStop() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream before reading flushes its buffered block data into
        // bytes.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Range(3, 120));
            // -200 and 1500 fall outside both signed and unsigned byte ranges, so a narrowing
            // write or read would break these asserts.
            out.writeObject(new Range(-200, 1500));
        }
        // Objects come back in the order they were written.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Range back = (Range) in.readObject();
        assertEquals(3, back.start);
        assertEquals(120, back.stop);
        Range wide = (Range) in.readObject();
        assertEquals(-200, wide.start);
        assertEquals(1500, wide.stop);
    }

    // A task runs its pool's work at its index, and only that.
    @Test
    public void dispatchTaskRunsPoolWorkAtIndex() {
        List<Integer> done = new ArrayList<>();
        // Each piece of work records its own index, so the list shows which one ran.
        Pool pool = new Pool(() -> done.add(0), () -> done.add(1));
        new DispatchTask(pool, 1).run();
        assertEquals(List.of(1), done);
    }
}

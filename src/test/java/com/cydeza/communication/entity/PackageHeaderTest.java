/*
 * Checks that PackageHeader's byte form round-trips: a header built from field values and
 * serialized by getPackageHeader, and one filled through setters and serialized by getHeader, both
 * parse back to the values put in.
 */
package com.cydeza.communication.entity;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The 40-byte frame header read back from the bytes it writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageHeaderTest {
    @Test
    public void parsesWhatItWrites() {
        // The inclusion length exceeds 2^32 (4294967296), so the check shows the length survives
        // beyond 32 bits.
        byte[] bytes = new PackageHeader(5_000_000_048L, 0, 1, 1, 10000, 0, (short) 3161, (short) 2, 0, 1700000000123L).getPackageHeader();
        // The serialized header must be exactly headerLenth bytes.
        assertEquals(PackageHeader.headerLenth, bytes.length);
        PackageHeader read = new PackageHeader(bytes);
        assertEquals(5_000_000_048L, read.getInclusionLenth());
        assertEquals(3161, read.getFunction());
        assertEquals(1700000000123L, read.timestamp);

        PackageHeader p2p = new PackageHeader();
        p2p.setFunction(1116);
        p2p.setInclusionLenth(77);
        // Second path: no-argument constructor, setters, then getHeader rather than
        // getPackageHeader.
        read = new PackageHeader(p2p.getHeader());
        assertEquals(1116, read.getFunction());
        assertEquals(77, read.getInclusionLenth());
    }
}

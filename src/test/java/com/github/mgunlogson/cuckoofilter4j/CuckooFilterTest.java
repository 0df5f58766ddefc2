package com.github.mgunlogson.cuckoofilter4j;

import static org.junit.Assert.assertTrue;

import com.google.common.hash.Funnels;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The filter the threat-intelligence scan rebuilds, filled as a server fills it. */
public class CuckooFilterTest {

    @Test
    public void tagsWiderThan32BitsSurviveBeingKickedToTheirOtherBucket() {
        CuckooFilter<String> filter = new CuckooFilter.Builder<String>(Funnels.stringFunnel(StandardCharsets.UTF_16LE), 500)
                .withFalsePositiveRate(1e-10).build(); // 35-bit tags
        long capacity = filter.getActualCapacity() * 9 / 10; // full enough that inserts displace stored tags
        for (int i = 0; i < capacity; i++) {
            assertTrue(filter.put("com.example.app" + i));
        }
        for (int i = 0; i < capacity; i++) {
            assertTrue("com.example.app" + i, filter.mightContain("com.example.app" + i));
        }
    }
}

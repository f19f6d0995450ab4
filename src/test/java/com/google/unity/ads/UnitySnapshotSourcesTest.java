/*
 * Checks that getConcatenatedString joins UNITY_SNAPSHOT_SOURCES in array order and returns the
 * very same String object when called again.
 */
package com.google.unity.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class UnitySnapshotSourcesTest {
  @Test
  void joinsTheChunksInArrayOrderOnceAndHandsOutThatInstance() {
    StringBuilder expected = new StringBuilder();
    for (String chunk : UnitySnapshotSources.UNITY_SNAPSHOT_SOURCES) {
      expected.append(chunk);
    }
    String script = UnitySnapshotSources.getConcatenatedString();
    assertEquals(expected.toString(), script);
    // assertSame requires the identical object, not only an equal string.
    assertSame(script, UnitySnapshotSources.getConcatenatedString());
  }
}

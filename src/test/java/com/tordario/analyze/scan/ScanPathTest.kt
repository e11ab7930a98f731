/*
 * Runs test frames through the same path a camera frame takes: the Y plane is pulled out, cropped
 * to a square gray image of TestFrames.SIZE, then analyzed by FrameAnalyzer. The test checks the
 * reading, overlay and dot counts, and the consensus the analyzer builds across calls.
 */
package com.tordario.analyze.scan

import com.tordario.analyze.AnalyzeApp
import com.tordario.analyze.TestFrames
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScanPathTest {
    /**
     * One analyzer per test instance, so consensus() counts every frame analyzed in the test
     * method, the first one included.
     */
    private val analyzer = FrameAnalyzer((RuntimeEnvironment.getApplication() as AnalyzeApp).templates)

    private fun analyze(top: String, bottom: String): FrameResult {
        val image = TestFrames.frame(top, bottom)
        val y = CameraCropMath.extractYPlane(image)
        return analyzer.analyze(CameraCropMath.cropToGray(y, image.width, image.height, TestFrames.SIZE, TestFrames.SIZE))
    }

    @Test
    fun cameraFrameGivesTheReadingAndConsensusVotes() {
        val r = analyze("32.0%", "0.0%")
        assertEquals(32.0f, r.reading.o2)
        assertEquals(0.0f, r.reading.he)
        assertEquals(7, r.overlays.size)
        assertEquals(2, r.dots.size)

        analyze("18.5%", "45.0%")
        analyze("32.0%", "0.0%")
        // Three frames have been analyzed, two of them reading 32.0/0.0, which is what the 2 and 3
        // in each Entry line up with.
        val c = analyzer.consensus()
        assertEquals(Consensus.Entry(32.0f, 2, 3), c.o2)
        assertEquals(Consensus.Entry(0.0f, 2, 3), c.he)

        // A row whose percent sign goes unseen keeps its last digit, the tenths.
        assertEquals(20.9f, analyze("20.9", "35.0%").reading.o2)
    }
}

package mp3tag.utils;

/**
 * Similarity of two texts from their edit distance: 1 for equal texts, 0 for nothing in common.
 */
public class StringSimilarity {

    /**
     * Case is ignored; the edit distance is measured against the length of the longer text.
     */
    public static double similarity(String s1, String s2) {
        String longer = s1.toLowerCase();
        String shorter = s2.toLowerCase();
        // Swap so that longer really is the longer text; on equal length s1 stays longer.
        if (longer.length() < shorter.length()) {
            longer = shorter;
            shorter = s1.toLowerCase();
        }
        // Two empty texts count as equal, and this keeps the division below from dividing by zero.
        if (longer.isEmpty()) {
            return 1.0;
        }
        // E.g. "kitten" and "sitting": distance 3, so (7 - 3) / 7 ≈ 0.57.
        return (longer.length() - editDistance(longer, shorter)) / (double) longer.length();
    }

    private static int editDistance(String s1, String s2) {
        // A single row of the distance table, reused for each character of s1.
        int[] costs = new int[s2.length() + 1];
        for (int j = 0; j < costs.length; j++) {
            costs[j] = j;
        }
        for (int i = 1; i <= s1.length(); i++) {
            int previousDiagonal = costs[0];
            costs[0] = i;
            for (int j = 1; j <= s2.length(); j++) {
                // Saved before overwriting, because it becomes the diagonal of the next column.
                int diagonal = costs[j];
                costs[j] = Math.min(Math.min(costs[j], costs[j - 1]) + 1,
                        previousDiagonal + (s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1));
                previousDiagonal = diagonal;
            }
        }
        return costs[s2.length()];
    }
}

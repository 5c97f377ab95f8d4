import java.util.Random;

/**
 * The game's one source of random numbers.
 */
public class RandomUtil {
  static Random random = new Random();

  /**
   * Gives 0 to n - 1.
   */
  public static int nextInt(int n) {
    return random.nextInt(n);
  }
}

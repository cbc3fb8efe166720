package com.brarato.musca.chess.puzzle.services.glicko2rating;

/**
 * Applies one Glicko-2 update for a single game. Ratings move to the Glicko-2 scale as (r - 1500)
 * / 173.7178 and are converted back at the end.
 */
public class Glicko2RatingCalculator {
    /**
     * TAU limits how far volatility can move in one update.
     */
    public final static double TAU = 0.5f;
    public final static float DEFAULT_RATING = 1500;
    public final static float DEFAULT_DEVIATION = 350f;
    public final static float DEFAULT_VOLATILITY = 0.06f;
    /**
     * The f suffix means the double holds the float nearest to 173.7178.
     */
    public final static double GLICKO2_RATING_FACTOR = 173.7178f;

    /**
     * Logistic expectation E = 1 / (1 + exp(-g * (r - rOpp))). Equal ratings give 0.5.
     */
    private double expectedScore(double pr1, double prOpponent1, double rdOpponent) {

        double impactFactorValue = impactFactor(rdOpponent);
        impactFactorValue = impactFactorValue * (pr1 - prOpponent1);
        double expectedResult = 1 + Math.exp(-impactFactorValue);
        expectedResult = 1 / expectedResult;
        return expectedResult;
    }

    /**
     * g(RD) = 1 / sqrt(1 + 3 RD^2 / pi^2). RD 0 gives 1, and a larger RD lowers the weight of the
     * game.
     */
    private double impactFactor(double rdOpponent) {
        double gRD = Math.pow(rdOpponent, 2) * 3.0f / (Math.pow(Math.PI, 2.0f));
        gRD = 1.0f + gRD;
        gRD = Math.sqrt(gRD);
        gRD = 1 / gRD;
        return gRD;

    }


    // Newton iteration for the new volatility
    private double computeVolatility(double volatility, double rdPlayer, double v, double delta) {

        // alpha = ln(sigma^2). For sigma 0.06 it is about -5.63.
        double alpha = Math.log(Math.pow(volatility, 2.0f));
        double x = alpha;
        double eX;


        double small = Math.pow(10, -4.0f);
        double A = x;
        double B;
        double f_A, f_B;


        double epsilon = small;
        double tau = TAU;


        // Newton's method on f(x). It stops once a step moves x by at most 1e-4. There is no
        // iteration limit.
        do {

            double rdPlayerSquarePlusV = Math.pow(rdPlayer, 2.0f) + v;
            eX = Math.exp(x);
            double eXPlusVPlusRDPlayerSquare = rdPlayerSquarePlusV + eX;
            f_A = (-1 * (x - alpha) / (Math.pow(tau, 2.0f))) - (((0.5f) * eX / eXPlusVPlusRDPlayerSquare)) + ((0.5f) * eX * Math.pow((delta / eXPlusVPlusRDPlayerSquare), 2.0f));
            f_B = (-1 / (Math.pow(tau, 2.0f)) - ((0.5f * eX * rdPlayerSquarePlusV) / (Math.pow(eXPlusVPlusRDPlayerSquare, 2.0f))) + (Math.pow(delta, 2.0f) * 0.5f * eX * (rdPlayerSquarePlusV - eX) / Math.pow(eXPlusVPlusRDPlayerSquare, 3.0f)));

            B = A;
            A = B - f_A / f_B;
            x = A;

        } while (Double.valueOf(Math.abs((A) - B)).compareTo(epsilon) > 0);


        // x stands for ln(sigma^2), so exp(x / 2) gives the new sigma.
        return Math.exp(x / 2);
    }

    // r1 = the current rating of the player
    // rd1= the current rating deviation of the player (used as a measure of uncertainty in Glicko-2)
    // s1 = the volatility of the player. Higher values for volatility means more
    //  likely that a player has begun to perform better (or worse) than their current rating suggests.
    //
    // matchResult = the score value of the game (0 = loss, 1 = win)
    // delta = the difference between the performance of the player and the player's pre-rating period
    // rating, as estimated by the rating system. In other words, a measure of over- or under-rating
    public Glicko2Rating getGlickoUpdatesOnPlayer(Glicko2Rating player, float opponentRating, float rdOpponentDeviation, boolean opponentLost) {
        //copy data of the player
        double r1 = (player.rating - 1500) / GLICKO2_RATING_FACTOR;
        // For example, rating 1700 becomes about 1.151, and deviation 350 becomes about 2.015.
        double rd1 = player.ratingDeviation / GLICKO2_RATING_FACTOR;
        // Volatility is already on the Glicko-2 scale and is not divided.
        double s1 = player.volatility;


        //get the result of the match for the player
        double matchResult = opponentLost ? 1 : 0;


        //compute elements needed for the computation of the new rating and deviation of the player
        //rating of the opponent
        double rOpponent = (opponentRating - 1500) / GLICKO2_RATING_FACTOR;
        // There is no draw case: opponentLost true scores the game 1 for the player, false scores
        // 0.
        double rdOpponent = rdOpponentDeviation / GLICKO2_RATING_FACTOR;

        //impact factor of the opponent
        double g = impactFactor(rdOpponent);
        // g squared feeds v = 1 / (g^2 E (1 - E)). With g 1 and E 0.5, v is 4.
        double gSquared = Math.pow(g, 2);

        //expected score of the player
        double eS = expectedScore(r1, rOpponent, rdOpponent);

        //compute the value v1 of the player
        double v1 = 1 / (gSquared * eS * (1 - eS));

        //compute the new delta;
        double delta = v1 * (g * (matchResult - eS));

        //compute the new s1 (volatility)
        s1 = computeVolatility(s1, rd1, v1, delta);

        //compute the new rating deviation
        double rdPlayer = 1.0f / Math.sqrt(1 / Math.pow(Math.sqrt(Math.pow(rd1, 2.0f) + Math.pow(s1, 2.0f)), 2.0f) + 1 / v1);

        //compute the new rating
        double newR1 = r1 + Math.pow(rdPlayer, 2.0f) * g * (matchResult - eS);

        //update the player
        Glicko2Rating newRating = new Glicko2Rating();

        // Back on the original scale: newR1 0 gives 1500, and 1 gives about 1673.7.
        newRating.rating = (float) (newR1 * GLICKO2_RATING_FACTOR + 1500);
        // Deviation is scaled back without the 1500 offset.
        newRating.ratingDeviation = (float) (rdPlayer * GLICKO2_RATING_FACTOR);
        newRating.volatility = (float) (s1);


        //return the new updated player
        return newRating;

    }


}

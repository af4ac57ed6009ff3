package jpos.pointspartner;

/**
 * One partner of the points partner programme.
 */
public class PointsPartner {
}

// Stand-in for OpenCard Framework 1.2: the scheduler is only handed through.
package opencard.core.service;

public class CardServiceScheduler
{
}

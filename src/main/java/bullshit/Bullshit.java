/*
 * Builds a randomized mod from the spell and item tables in spells.csv and items.csv. The
 * constructor does all the work. It loads both tables, then walks a fixed id range of spells and
 * then of items. For each one it rerolls paths, path levels, research level, school and fatigue,
 * and collects the result in the spells and items lists. write() prints those lists to a .dm file
 * and passes them on to Describer. Every draw comes from one Random seeded with the given seed,
 * and each bit of settings switches off one kind of change.
 */
package bullshit;

import com.elmokki.Dom3DB;
import com.elmokki.Generic;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Bullshit {
	/**
	 * Per-school multipliers for getRandom; the near-zero entry makes school index 3 a rare pick.
	 */
	double[] schoolweights = {1,1,1,0.0000001,1,1,1};
	/**
	 * The 0.05 entry makes path index 7 rare as a first path, and copies of this array set it to
	 * zero for second-path draws.
	 */
	double[] pathweights = {1,1,1,1,1,1,1,0.05};
	/**
	 * Running bucket values for spell first paths, multiplied by 0.8 each time a spell takes that
	 * path, so later spells lean toward paths used less often.
	 */
	double[] paths = {100,100,100,100,100,100,100,100};
	/**
	 * School buckets, shrunk by 0.8 after every school pick.
	 */
	double[] schools = {100,100,100,100,100,100,100};
	/**
	 * Item path buckets, kept apart from paths so items and spells balance separately.
	 */
	double[] itempaths = {100,100,100,100,100,100,100,100};
	double[] itemweights = {1,1,1,1,1,1,1,1};
	List<Spell> spells = new ArrayList<Spell>();
	List<Item> items = new ArrayList<Item>();
	Random random;
	int seed;
	Dom3DB spelldb;
	Dom3DB itemdb;
	/**
	 * Bitmask: 1 keeps nat_x spells, 2 keeps paths, 4 keeps path levels, 8 keeps research levels,
	 * 16 keeps schools, 256 keeps fatigue, 512 skips spells, 1024 skips items; 2048 and 4096
	 * disable parts of isPathBoost.
	 */
	int settings;
	public static String version="1.5.3";

	public Bullshit(int seed)
	{
		this(seed,0);
	}

	/**
	 * Arguments are a seed and optional settings, both read with Integer.parseInt, so non-numeric
	 * input throws NumberFormatException.
	 */
	public static void main(String[] args)
	{
		if(args.length==0)
		{
			System.out.println("Bullshit Spells "+version+" - usage: java -jar bullshit-"+version+".jar <seed> [settings]");
			return;
		}
		if(args.length==1)
		{
			new Bullshit(Integer.parseInt(args[0]));
		}
		else
		{
			new Bullshit(Integer.parseInt(args[0]),Integer.parseInt(args[1]));
		}
	}
	
	/**
	 * Marks spells that keep their paths: an explanation holding "+" and "magic" but not " all "
	 * (unless bit 2048), or "reveal" and "sites" without " all " or " elemental " (unless bit
	 * 4096).
	 */
	private boolean isPathBoost(Spell s)
	{
		if(spelldb.GetValue(s.id, "explanation").contains("+")&&spelldb.GetValue(s.id, "explanation").contains("magic")&&(!spelldb.GetValue(s.id, "explanation").contains(" all "))&&(!Generic.containsBitmask(settings, 2048)))
		{
			return true;
		}
		if(spelldb.GetValue(s.id, "explanation").contains("reveal")&&spelldb.GetValue(s.id, "explanation").contains("sites")&&(!spelldb.GetValue(s.id, "explanation").contains(" all "))&&(!spelldb.GetValue(s.id, "explanation").contains(" elemental "))&&(!Generic.containsBitmask(settings, 4096)))
		{
			return true;
		}
		return false;
	}
	/**
	 * Counts which of the columns named by integerToShortPath(0..8) hold a positive value for this
	 * item. A count of 1 to 3 makes the item keep its paths; for example, two positive columns
	 * give c=2 and return true.
	 */
	private boolean isPathBoost(Item s)
	{
		if((!Generic.containsBitmask(settings, 2048)))
		{
			int c=0;
			for(int i=0;i<9;i++)
			{
				if(itemdb.GetInteger(s.id+"", Generic.integerToShortPath(i))>0)
				{
					c++;
				}
			}
			if(c>0&&c<4)
			{
				return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}
	public Bullshit(int seed,int settings)
	{
		this.settings=settings;
		this.seed=seed;
		random = new Random(seed);
		System.out.print("Loading Edi's Dom4DB...");
		try {
			// Wrapped unchecked so the constructor need not declare FileNotFoundException.
			spelldb = new Dom3DB("spells.csv");
			itemdb = new Dom3DB("items.csv");
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
		System.out.println(" Done!");
		int first_spell_id = 160;
		int last_spell_id = 1015;
		// The first Communion and Sabbath spells met become templates that later spells of the
		// same name prefix copy.
		Spell sabbathspell=null;
		Spell communionspell=null;
		System.out.print("Randomizing...");
		if(!Generic.containsBitmask(settings, 512))
		for(int i=first_spell_id;i<=last_spell_id;i++)
		{
			String p1 = spelldb.GetValue(i, "p1");
			String p2 = spelldb.GetValue(i, "p2");
			if(p1.equals("H")&&p2.equals(""))
			{
				continue;
			}
			if(p1.equals("")) continue;
			if(spelldb.GetValue(i, "nat_x").equals("x")&&!Generic.containsBitmask(settings, 1)) continue;
			Spell spell = Spell.fromDB(spelldb, i);

			// Drawn even when p1 is left alone, because the second-path draws below must differ
			// from this index.
			int path = this.getRandom(paths, pathweights);
			
			
			if(!Generic.containsBitmask(settings, 2)&&!isPathBoost(spell)&&!p1.equals("H"))
			{
				spell.p1 = Generic.integerToShortPath(path);
				paths[path]*=0.8;
			}
			
			if(!Generic.containsBitmask(settings, 4))
			{
				// Raises lv1 with chance 0.2 while it is below 9. Otherwise a fresh draw lowers it
				// with chance 0.2, so about 0.16 overall, keeping lv1 within 1..9.
				if((random.nextDouble()>0.8)&&(spell.lv1<9))
				{
						spell.lv1++;
				}
				else if((random.nextDouble()>0.8)&&(spell.lv1>1))
				{
					spell.lv1--;
				}
			}
			// An existing second path survives with 90% chance, or always when paths are fixed or
			// the spell is a path boost; otherwise it is dropped.
			if(spell.lv2>0)
			{
				if(!(random.nextDouble()<0.1) || Generic.containsBitmask(settings, 2) || isPathBoost(spell))
				{
					int newpath = path;
					// Redraws with index 7 set to zero until the result differs from the index
					// drawn for p1.
					while(newpath == path)
					{
					   	double[] tpweights = new double[8];
					   	for(int j=0;j<8;j++)
					   	{
					   		tpweights[j]=pathweights[j];
					   	}
					   	tpweights[7] = 0;
					   	newpath = this.getRandom(paths, tpweights);
					}
					// Paths stay fixed here, but the level jitter still applies.
					if(!Generic.containsBitmask(settings, 2)&&!isPathBoost(spell))
			    	{
			    		spell.p2 = Generic.integerToShortPath(newpath);
			    	}
			    	if(!Generic.containsBitmask(settings, 4))
			    	{
			    		if((random.nextDouble()>0.8)&&(spell.lv2<9))
			    		{
			    			spell.lv2++;
			    		}
			    		else if((random.nextDouble()>0.8)&&(spell.lv2>1))
			    		{
			    			spell.lv2--;
			    		}
			    	}
				} 
				else
				{
					spell.lv2= 0;
			    	spell.p2 = "";
				}
		    }
			else
			{
				// A spell without a second path gains one with 10% chance.
				if(random.nextDouble()<0.1 && !Generic.containsBitmask(settings, 2) && !isPathBoost(spell))
				{
					int newpath = path;
					while(newpath == path)
					{
					   	double[] tpweights = new double[8];
					   	for(int j=0;j<8;j++)
					   	{
					   		tpweights[j]=pathweights[j];
					   	}
					   	tpweights[7] = 0;
					   	newpath = this.getRandom(paths, tpweights);
					}
					spell.p2 = Generic.integerToShortPath(newpath);
					// Start value is max(rand(0..lv1-1)+2, lv1); lv1 must be positive for nextInt.
					// Then an 80% cut of 1, a 50% cut of 3 above 4, a 75% cut of 4 above 6, and a
					// forced cut of 4 above 7. Example: lv1=3 starts at 3 or 4, then usually drops
					// by one.
					spell.lv2 = Math.max((random.nextInt(spell.lv1)+2),spell.lv1);
					if(spell.lv2>1)
					{
						if(random.nextDouble()<0.8)
						{
							spell.lv2--;
						}
					}
					if(spell.lv2>4)
					{
						if(random.nextDouble()<0.5)
						{
							spell.lv2-=3;
						}
					}
					if(spell.lv2>6)
					{
						if(random.nextDouble()<0.75)
						{
							spell.lv2-=4;
						}
					}
					if(spell.lv2>7)
					{
						spell.lv2-=4;
					}
				}
			}
			// Shifts the level by +1 (20%), or else by -1 (about 16%). With 20% the shift doubles,
			// then with another 20% it scales by 1.5 truncated, so +1 can become +2 and then +3.
			// Each step must pass isOkLevel against the current school, which is rerolled only
			// afterwards.
			if(!Generic.containsBitmask(settings, 8))
		    {
				int mod = 0;
				if((random.nextDouble()>0.8)&&isOkLevel(spell,(spell.level+1)))
				{
					mod++;
				}
				else if((random.nextDouble()>0.8)&&isOkLevel(spell, spell.level-1))
				{
					mod--;
				}
				if((random.nextDouble()>0.8)&&isOkLevel(spell,(spell.level+2*mod)))
				{
					mod=mod*2;
					if((random.nextDouble()>0.8)&&isOkLevel(spell, (int) (spell.level+1.5*mod)))
					{
						mod = (int) (1.5*mod);
					}
				}
				spell.level+=mod;
				//Large Contorts
				if(((spell.lv1>=6)&&(random.nextDouble()>0.98))||(random.nextDouble()>0.99))
				{
					// Rare large drop. For level 6 the new level is 6 minus rand(0..2), giving
					// 4..6; if unchanged, or with 5% chance, it becomes any of 0..5.
					int rand=0;
					if(spell.level/2>0)
					{
						rand = random.nextInt(spell.level/2);
					}
					int lev = spell.level-rand;
					if((random.nextDouble()>0.95)||(lev==spell.level))
					{
						if(spell.level>0)
						{
						    lev = random.nextInt(spell.level);
						}
					}
					if((spell.level>0)&&isOkLevel(spell,lev))
					{
						spell.level = lev;
					}
				}
		    }
			if(!Generic.containsBitmask(settings, 16))
			{
				double[] tweights = new double[7];
				for(int j = 0;j<7;j++)
				{
					tweights[j]=this.schoolweights[j];
				}
				// At even levels (and 0) index 3 gets zero weight, matching the odd-level-only
				// rule isOkLevel applies to Construction.
				if( (spell.level == 4) || (spell.level == 2) || (spell.level == 6) || (spell.level == 0) || (spell.level == 8))
				{
					tweights[3]=0;
				}
				int school = this.getRandom(schools,tweights);
				// School 6 is reserved for spells whose first path is "B": others redraw with 6
				// zeroed, and B spells are forced to it.
				if(!spell.p1.equals("B"))
				{
					while(school == 6)
					{
						tweights[6] = 0;
						school = this.getRandom(schools,tweights);
					}
				}
				else
				{
					school = 6;
				}
				spell.school = Generic.capitalize(Generic.integerToSchool(school));
				this.schools[school]*=0.8;
			}
			Spell target = null;
			if(spell.name.startsWith("Communion ")||spell.name.startsWith("Sabbath "))
			{
				
				if(spell.name.startsWith("Communion ")) target = communionspell;
				else if(spell.name.startsWith("Sabbath ")) target = sabbathspell;
				// The first Communion redraws p1 until it differs from the first Sabbath's p1, and
				// redraws p2 when it clashes; the first Sabbath does the same against Communion.
				if(spell.name.startsWith("Communion "))
				{
					if((sabbathspell != null) && (target == null))
					{
						while(spell.p1.equals(sabbathspell.p1))
						{
							spell.p1 = Generic.integerToShortPath(this.getRandom(paths, pathweights));
							if(((!spell.p2.equals(""))&&spell.p2.equals(sabbathspell.p2))||(spell.p2.equals(sabbathspell.p1)))
							{
								spell.p2 = Generic.integerToShortPath(this.getRandom(paths, pathweights));
							}
						}
					}
				}
				else if(spell.name.startsWith("Sabbath "))
				{
					if((communionspell != null) && (target == null))
					{
						while(spell.p1.equals(communionspell.p1))
						{
							spell.p1 = Generic.integerToShortPath(this.getRandom(paths, pathweights));
						}
					}
				}
				// Templates lose their second path; later spells copy the template's school, paths
				// and levels.
				if(target == null)
				{
					if(spell.name.startsWith("Communion ")) communionspell = spell;
					else if(spell.name.startsWith("Sabbath ")) sabbathspell = spell;
					spell.lv2=0;
					spell.p2="";
				}
				else
				{
					spell.school = target.school;
					spell.lv1 = target.lv1;
					spell.lv2 = target.lv2;
					spell.p1 = target.p1;
					spell.p2 = target.p2;
					spell.level = target.level;
				}
			}
			if(spell.name.startsWith("Magic Duel"))
			{
				spell.p1 = "S";
			}
			// Ritual fatigue moves in steps of 100. It is halved when the spell no longer uses B
			// but did in the table, and doubled when it newly uses B. Example: 300 gives 3, then
			// 1.5, rounded to 2, so 200.
			if(spelldb.GetValue(spell.id, "type").equals("Ritual")&&(!Generic.containsBitmask(settings, 256)))
			{
				if(((!spell.p1.equals("B")&&!spell.p2.equals("B"))&&(spelldb.GetValue(spell.id, "p1").equals("B"))))
				{
					double ftg = spell.fatigue/100;
					ftg*=0.5;
					spell.fatigue=((int) Math.round(ftg))*100;
				}
				else if(((spell.p1.equals("B")||spell.p2.equals("B"))&&(!spelldb.GetValue(spell.id, "p1").equals("B"))))
				{
					double ftg = spell.fatigue/100;
					ftg*=2;
					spell.fatigue=((int)Math.round(ftg))*100;
				}
			}
			else if(!Generic.containsBitmask(settings, 256)&&(!spell.name.equals("Reinvigoration")))
			{
				if(((!spell.p1.equals("B")&&!spell.p2.equals("B"))&&(spelldb.GetValue(spell.id, "p1").equals("B"))))
				{
					// Losing B multiplies fatigue by 0.5 to 0.8, sometimes plus up to 0.2, then
					// rounds to tens. Example: 100 at 0.7 gives 70.
					double ftg = spell.fatigue;
					double multi = (0.5+0.1*random.nextInt(4));
					if(random.nextBoolean())
					{
						multi+=(0.1*random.nextInt(3));
					}
					ftg*=multi;
					spell.fatigue=(((int)Math.round(ftg/10.0))*10);
				}
				else if(((spell.p1.equals("B")||spell.p2.equals("B"))&&(!spelldb.GetValue(spell.id, "p1").equals("B"))))
				{
					// Gaining B doubles fatigue, subtracts at most 0.5, keeps at least 100 and
					// rounds to tens. Example: 30 gives 60, then 100.
					double ftg = spell.fatigue;
					double multi = 0;
					if(random.nextBoolean())
					{
						multi+=(0.1*random.nextInt(6));
					}
					ftg=(ftg*2-multi);
					ftg = Math.max(ftg,100);
					spell.fatigue=(((int)Math.round(ftg/10.0))*10);
				}
			}
			spells.add(spell);
		}
		//Items
		if(!Generic.containsBitmask(settings, 1024))
		{	
		int first_item_id = 2;
		int last_item_id = 379;
		for(int i=first_item_id;i<=last_item_id;i++)
		{
			String p1 = itemdb.GetValue(i, "p1");
			String p2 = itemdb.GetValue(i, "p2");
			
			if(p1.equals("")) continue;
			if(itemdb.GetValue(i, "name").equals("")) continue;
			if(itemdb.GetValue(i, "con").equals("12")) continue;
			Item item = Item.fromDB(itemdb, i);

			// Items draw from itempaths and itemweights, so spell picks do not shift their odds.
			int path = this.getRandom(itempaths, itemweights);
			
			
			if(!Generic.containsBitmask(settings, 2)&&!isPathBoost(item))
			{
				item.p1 = Generic.integerToShortPath(path);
				itempaths[path]*=0.8;
			}
			
			if(!Generic.containsBitmask(settings, 4))
			{
				if((random.nextDouble()>0.8)&&(item.lv1<=8))
				{
						item.lv1++;
				}
				else if((random.nextDouble()>0.8)&&(item.lv1>1))
				{
					item.lv1--;
				}
			}
			if(item.lv2>0)
			{
				if(!(random.nextDouble()<0.1) || Generic.containsBitmask(settings, 2) || isPathBoost(item))
				{
					int newpath = path;
					while(newpath == path)
					{
					   	double[] tpweights = new double[8];
					   	for(int j=0;j<8;j++)
					   	{
					   		tpweights[j]=itemweights[j];
					   	}
					   	tpweights[7] = 0;
					   	newpath = this.getRandom(itempaths, tpweights);
					}
					if(!Generic.containsBitmask(settings, 2)&&!isPathBoost(item))
			    	{
			    		item.p2 = Generic.integerToShortPath(newpath);
			    	}
			    	if(!Generic.containsBitmask(settings, 4))
			    	{
			    		if((random.nextDouble()>0.8)&&(item.lv2<9))
			    		{
			    			item.lv2++;
			    		}
			    		else if((random.nextDouble()>0.8)&&(item.lv2>1))
			    		{
			    			item.lv2--;
			    		}
			    	}
				} 
				else
				{
					item.lv2= 0;
			    	item.p2 = "";
				}
		    }
			else
			{
				if(random.nextDouble()<(0.1) && !Generic.containsBitmask(settings, 2) && !isPathBoost(item))
				{
					int newpath = path;
					while(newpath == path)
					{
					   	double[] tpweights = new double[8];
					   	for(int j=0;j<8;j++)
					   	{
					   		tpweights[j]=itemweights[j];
					   	}
					   	tpweights[7] = 0;
					   	newpath = this.getRandom(itempaths, tpweights);
					}
					item.p2 = Generic.integerToShortPath(newpath);
					item.lv2 = Math.max((random.nextInt(item.lv1)+2),item.lv1);
					if(item.lv2>1)
					{
						if(random.nextDouble()<0.8)
						{
							item.lv2--;
						}
					}
					if(item.lv2>4)
					{
						if(random.nextDouble()<0.5)
						{
							item.lv2-=3;
						}
					}
					if(item.lv2>6)
					{
						if(random.nextDouble()<0.75)
						{
							item.lv2-=4;
						}
					}
					if(item.lv2>7)
					{
						item.lv2-=4;
					}
				}
			}
			if(!Generic.containsBitmask(settings, 8))
		    {
				// With 1% chance (plus 2.5% at level 8) the level becomes a random even value
				// below it. Example: 8 gives nextInt(4)*2, one of 0, 2, 4 or 6.
				if(((item.level == 8)&&(random.nextDouble()>0.975))||(random.nextDouble()>0.99))
				{
					if(item.level>0)
					{
						item.level = random.nextInt(item.level/2)*2;
					}
				}
				else if((item.level == 6)&&(random.nextDouble()>0.99))
				{
					item.level = 8;
				}
				else
				{
					// Otherwise the level moves by ±2 with chance 0.3, doubled with chance 0.3 if
					// the result stays within 1..7. Example: 2 goes +2, doubled to +4, giving 6.
					int mod = 0;
					if((random.nextDouble()>0.7)&&(item.level<6))
					{
						mod+=2;
					}
					else if((random.nextDouble()>0.7)&&(item.level>1)&&(item.level<8))
					{
						mod-=2;
					}
					if((random.nextDouble()>0.7)&&(item.level + mod*2)>0&&(item.level+ mod*2)<8)
					{
						mod=mod*2;
					}
					item.level+=mod;
				}
		    }
			items.add(item);
		}
		}
		System.out.println(" Done!");
		System.out.print("Writing...");
		this.write();
		System.out.println(" Done!");
		System.out.println("--------------------------------------------");
		System.out.println("Mod file for seed "+seed+" has been generated and written to the program directory. Have fun!");
	}
	/**
	 * Accepts levels 0..9. A school of "Construction" allows only odd levels, so 4 is refused and
	 * 5 allowed.
	 */
	private boolean isOkLevel(Spell s, int level) {
		if((level>9)||(level<0))
		{
			return false;
		}
		if((s.school.equals("Construction"))&&( (level == 4) || (level == 2) || (level == 6) || (level == 0) || (level == 8)))
		{
			return false;
		}
		return true;
	}
	/**
	 * Writes bullshitspells_<seed>.dm in the working directory: header, spells, then items. A
	 * failure to open becomes an UncheckedIOException.
	 */
	private void write() {
		FileWriter fstream = null;
		try {
			fstream = new FileWriter("./bullshitspells_"+seed+".dm");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		PrintWriter tw = new PrintWriter(fstream);
		tw.println("#modname \"Bullshit Spells, seed "+seed+"\"");
		tw.println("#description \"Randomly generated mod that makes all spells bullshit\"");
		tw.println("#version 1.00");
		tw.println("#domversion 4.00");
		tw.println();
		tw.println("-- Spells");
		tw.println();
		for(Spell s:spells)
		{
			tw.println();
			s.write(tw);
		}
		tw.println("-- Items");
		tw.println();
		for(Item s:items)
		{
			tw.println();
			s.write(tw);
		}
		tw.flush();
		tw.close();
		// Runs after the mod file is closed and receives the same lists, tables and settings.
		new Describer(seed,this.spells,this.items,this.spelldb,this.itemdb,this.settings);
	}
	/**
	 * Weighted pick: each index counts array[i]*weights[i], and the first index whose running
	 * total exceeds a uniform draw below the sum wins. Example: seven buckets of 100 at weight 1
	 * plus one at 0.05 sum to 705; a draw of 350 passes 400 at index 3. Weights must be at least
	 * as long as array.
	 */
	private int getRandom(double[] array,double[] weights)
	{
		double sum=0;
		for(int i=0;i<array.length;i++)
		{
			sum+=(array[i]*weights[i]);
		}
		double rand = random.nextDouble()*sum;
		double t=0;
		for(int i=0;i<array.length;i++)
		{
			t+=array[i]*weights[i];
			if(t>rand)
			{
				return i;
			}
		}
		// Reached only when the sum is zero or rounding leaves no total above the draw; index 0 is
		// returned then.
		System.out.println("ERROR IN getRandom()! Debug: "+sum+", "+rand+", "+t);
		return 0;
	}
}

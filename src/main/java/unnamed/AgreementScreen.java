/*
 * Drives the dialogs laid over the game: the first-run terms agreement, the terms download, the
 * category subscription prompt, the update check and order, gifting the app to a phone number, and
 * exit confirmation. The step field records which flow is open. Each dialog is a ChoiceForm whose
 * type picks a branch in onFormResult. SMS, download and text-entry results return through
 * onResult, onDownload and onCommand, which read step to choose the next form. Every handler
 * treats GameScreen2.emptyOverlay as a sentinel that clears activeForm without changing the
 * overlay. Separately, tick runs a phase machine that moves a cursor over actionCodes and carries
 * out the chosen action.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public abstract class AgreementScreen
extends BaseScreen {
	/**
	 * Index into actionCodes of the highlighted action; -1 means none is highlighted yet, and the
	 * first move key then picks an end of the list.
	 */
	protected int actionIndex;
	// actions that can be selected
	private int[] actionCodes;
	
	// active choice form
	public ChoiceForm activeForm;
	/**
	 * Form built by the constructor and shown by tick on the first idle tick once overlayPending
	 * is true; it is then cleared, and keys are ignored until that happens.
	 */
	private ChoiceForm initialForm;
	/**
	 * step is the open flow: 1 first-run agreement, 2 terms from the menu, 3 or 4 category prompt
	 * (at start or from the menu), 5 or 6 update check (at start or from the menu), 7 gift. phase
	 * is tick's state, pressedIndex is the action being carried out, and pendingIndex is the
	 * cursor target, where -1 means no move is queued.
	 */
	private int step, phase, pressedIndex, pendingIndex = -1;
	/**
	 * Frame number that the waiting phases compare frameCounter against.
	 */
	private long phaseStartTime;
	private final SubscriptionMidlet controller;
	
	/**
	 * regulaminText caches the downloaded terms so later views skip the download. updateUrl,
	 * orderKeyword and smsNumber are filled from the update response. phoneNumber keeps the last
	 * entry so it can be prefilled when entry reopens.
	 */
	private String regulaminText, orderKeyword, smsNumber, updateUrl, phoneNumber = "";
	/**
	 * buttonLabels and buttonCodes are parallel arrays for the agreement dialog, so a selected
	 * button index maps to a code. menuLabels and menuCodes are rebuilt together by each buildMenu
	 * call.
	 */
	private String[] buttonLabels, menuLabels;
	private int[] buttonCodes, menuCodes;
	/**
	 * Matched by identity in handleEvent; tick posts this same instance for action code 0.
	 */
	private static final Object wakeToken = new Object();
	
	/**
	 * Called when the wake token posted by tick comes back through handleEvent.
	 */
	public abstract void onWake();
	
	/**
	 * The base class sees the event first. Only when it declines and the event is the wake token
	 * does onWake run and true is returned; every other path returns false.
	 */
	public final boolean handleEvent(Object event) {
		if(!super.handleEvent(event)) {
			if(event == wakeToken) {
				onWake();
				return true;
			}
		}
		return false;
	}
	
	// phone number entered for the gift
	public final void onCommand(Command command) {
		// hadNext records whether an overlay was up before this call, so a null result still
		// clears it through setOverlay. Only the gift flow (step 7) reacts to text-box commands.
		boolean hadNext = activeForm != null;
		switch(step) {
		case 7:
			// Resumes the game screen for both confirm and cancel before the entry is checked.
			gameScreen.resume();
			if(command == gameScreen.confirmCommand) {
				phoneNumber = gameScreen.textBox.getString().trim();
				if(SubscriptionMidlet.isPhoneNumber(phoneNumber)) {
					// A local number gets the "+48" prefix. For example, "600123456" becomes
					// "+48600123456", while "+48600123456" is kept as is.
					if(phoneNumber.charAt(0) != '+') {
						phoneNumber = new StringBuffer("+48").append(phoneNumber).toString();
					}
					// The SMS result arrives later in onResult with step still 7, so the sentinel
					// below leaves the overlay to the sending step.
					controller.sendSms("Wysyłam prezent...",
							new StringBuffer().append((730838369 - SubscriptionMidlet.keyOffset) / SubscriptionMidlet.keyDivisor).toString(),
							new StringBuffer().append(phoneNumber).append(":J2MEORDER#RZEKA#RZEKA").append(controller.prefix).toString(),
							"Nie udało się, spróbować jeszcze raz?");
					activeForm = GameScreen2.emptyOverlay;
					break;
				}
				// An invalid number shows dialog type 15. onFormResult treats type 15 as a request
				// to reopen entry with the rejected text prefilled.
				activeForm = ChoiceForm.create(gameScreen, 15,
						"Podaj poprawny, 9-cio cyfrowy, numer telefonu (ewentualnie poprzedzony +48)",
						ChoiceForm.OK_ONLY);
				break;
			}
			// Cancel ends the gift flow with no dialog shown.
			step = 0;
			activeForm = GameScreen2.emptyOverlay;
			break;
		default:
			break;
		}
		// The sentinel means no overlay change: clear activeForm and return so setOverlay is not
		// called.
		if(activeForm == GameScreen2.emptyOverlay) {
			activeForm = null;
			return;
		}
		if(activeForm != null || hadNext) gameScreen.setOverlay(activeForm);
	}
	
	/**
	 * Maps a dialog id to a new ChoiceForm, using that id as the form type (case 6 hard-codes the
	 * same value). Ids not listed here return null, which callers pass to setOverlay to close the
	 * overlay.
	 */
	private ChoiceForm buildForm(int dialog) {
		switch(dialog) {
		
		// FIRST RUN AGREEMENT
		case 1:
			// The closing paragraph depends on recordStoreReady, which matches the single "OK"
			// button or the accept/terms/exit buttons chosen in the constructor.
			return ChoiceForm.create(gameScreen, dialog,
					new StringBuffer("To prawdopodobnie Nil... albo nie, to pewnie Amazonka! Nie wiadomo, gdzie są jej źródła, bo nikt tam"
					+ " jeszcze nie dotarł. Rzeka stale patrolowana jest przez przyjaznych Indian w swoich kanoe, które"
					+ " nazywają dla niepoznaki Apache, Black Hawk, Schleswig-Holstein... No"
					+ " i jesteś Ty, w środku swojego jednoosobowego samolotu turystycznego PZL MUCHA. "
					+ "Z jakiego powodu się tu znajdujesz? "
					+ "Być może nie było akurat nic innego do roboty, być może za dużo wczoraj się wypiło i zamiast do domu trafiło Ci się właśnie tu, "
					+ "a być może skusiła Cię plotka, że u źródeł Rzeki czeka całe złoto należące do pewnego parabanku z Gdańska? "
					+ "Jedno jest pewne - "
					+ "u celu czeka na Ciebie odpowiedź na te i inne pytania (na przykład: dlaczego hipopotam nie tonie w wodzie, a kamień tonie), więc "
					+ "nie masz wyboru - odpalaj Muchę i leć do źródeł cieku wodnego. Tylko czy dobrze udało Ci się obrać kierunek...?\n"
					+ "\nKto pamięta River Raid ten dobrze wie o co chodzi w Operacji Rzeka. Tu nie ma wielkiej filozofii, "
					+ "tu trzeba siać spustoszenie aby uzyskać jak największy wynik! "
					+ "Lecisz swoją wspaniałą maszyną w kanionie nad tajemniczą Rzeką i rozwalasz wszystko co się rusza i to co się nie rusza najlepiej też! "
					+ "Po drodze zgarniasz masę przydatnych gadżetów i rośniesz w siłę aż staniesz się superbohaterem :) "
					+ "Pamiętaj, że masz do wykorzystania dodatkowe opcje: "
					+ "Turbo dzięki któremu sprawniej wyminiesz wroga, "
					+ "bomby którymi zwiększasz siłę rażenia i możesz pokonać wszystkich przeciwników w Twojej okolicy, oraz amunicję gotową "
					+ "rozkawałkować każdą przeszkodę. "
					+ "Nie zapomnij jednak o uzupełnianiu paliwa, jeśli nie chcesz przedwcześnie zakończyć misji. Proste? No to do dzieła!"
					+ "\n\nNawigacja: Używaj joysticka i klawiszy funkcyjnych by poruszać się po aplikacji. Zatwierdzaj wybór naciskając "
					+ "joystick (tzw. fire). Możesz też używać klawiszy 2,8,4,6 oraz 5"
					+ " jako odpowiednio góra,dół,lewo,prawo i fire. "
					+ "Zamiast klawiszy funkcyjnych możesz używać klawiszy 1 i 3."
					+ "\n\nAplikacja umożliwia bezpłatną grę!"
					+ "\n\nDodatkowe i nieobowiązkowe opcje są płatne.\n"
					+ "Koszt wysłania wiadomości na skrócony numer specjalny to: "
					+ "na numer 8064 - 0,00zł, na numer 2800 - jak za zwykły SMS, na numer 7228 - 2,46zł, "
					+ "na numer 7428 - 4,92zł, na numer 7928 - 11,07zł.\n\n"
					+ "Dodatkowe płatne opcje\n"
					+ "Bomby w liczbie 1 - 7228. Bomby w liczbie 4, Amunicja w liczbie 7+, Dotankowanie, Turbo, Odrodzenie w miejscu śmierci + dotankowanie - 7428. "
					+ "Bomby w liczbie 10, Dotankowanie z bonusem Szybszego Tankowania +10%, AutoZapis gry po każdym etapie, "
					+ "Odzyskanie zapisanej gry oraz żyć z bonusem dodatkowego życia, Powrót do etapu z którego nastąpiło cofnięcie - 7928."
					+ "\n\nWersja gry 1.6\n\n")
					.append(controller.recordStoreReady
					? "Naciśnięcie przycisku  'OK'  spowoduje uruchomienie aplikacji. W celu cofnięcia uprzednio wyrażonej zgody na warunki zawarte w regulaminie, należy odinstalować aplikację. Treść regulaminu jest dostępna w głównym menu, pod pozycją 'info'."
					: "Naciśnięcie przycisku 'Akceptuję' oznacza zaakceptowanie regulaminu.\n\nPrzeczytaj regulamin naciskając 'Regulamin' (naciśnij lewo/prawo by zmienić wybór). Regulamin jest też dostępny na stronie internetowej http://www.game-rules.example/regulamin.txt")
					.toString(), buttonLabels);
		
		// REGULAMIN
		case 2:
			// regulaminText must already be set; fetchRegulamin and onDownload ensure this before
			// asking for dialog 2.
			return ChoiceForm.create(gameScreen, dialog, regulaminText, ChoiceForm.OK_ONLY);
		
		// CATEGORY
		case 6:
			// The two categories matched against the NAGRODA and KASA literals get description and
			// notes separated by a blank line; all others are combined by SubscriptionMidlet.join.
			int categoryIndex = controller.currentCategory;
			return ChoiceForm.create(gameScreen, 6,
					(SubscriptionMidlet.categoryNames[categoryIndex] == "NAGRODA" || SubscriptionMidlet.categoryNames[categoryIndex] == "KASA")
					? new StringBuffer().append(SubscriptionMidlet.categoryDescriptions[categoryIndex]).append("\n\n")
							.append(SubscriptionMidlet.categoryNotes[categoryIndex]).toString()
					: SubscriptionMidlet.join(SubscriptionMidlet.categoryDescriptions[categoryIndex], SubscriptionMidlet.categoryNotes[categoryIndex]),
			ChoiceForm.DETAILS);
		
		// CHECK FOR UPDATE
		case 7:
			return ChoiceForm.create(gameScreen, dialog,
					"Sprawdź czy jest już dostępna nowa wersja.\n\nMusisz się zgodzić na połączenie z Internetem i chwilkę poczekać",
					new String[] {"Sprawdź teraz", "Anuluj"});
		// UPDATE CHECK ERROR
		case 8:
			return ChoiceForm.create(gameScreen, dialog,
					"Nie udało sie sprawdzić. Pamiętaj, że musisz mieć skonfigurowany Internet i pozwolić na połączenie!",
					ChoiceForm.OK_ONLY);
		// NEW VERSION VIA WAP
		case 12:
			return ChoiceForm.create(gameScreen, dialog,
					"A może połączyć się z stroną na której można pobrać za darmo nową wersję?", ChoiceForm.CONFIRM);
		// RECOMMEND
		case 14:
			return ChoiceForm.create(gameScreen, dialog,
					"Wyślij aplikację w prezencie!\n\nPodaj numer telefonu i sprezentuj naszą aplikację całkowicie za darmo!", ChoiceForm.CONFIRM);
			
		}
		
		return null;
	}
	
	/**
	 * Builds the main menu (form type 4) and stores parallel menuLabels and menuCodes so
	 * onFormResult can map the selected row back to a code. "Serwisy" (code 0) is listed only when
	 * the controller has a category. Example: with a category the codes are [0,1,2,3,5,4], so
	 * selected = 5 highlights row 4; without one, selected = 0 is absent and row 0 ("Prezent") is
	 * highlighted.
	 */
	private ChoiceForm buildMenu(int selected) {
		// create list of menu options
		Vector labels = new Vector(9);
		// Code 3 ("Zamknij") has no case in onFormResult, so picking it falls to the default
		// branch and closes the menu.
		Vector codes = new Vector(9);
		if(controller.hasCategory()) {
			labels.insertElementAt("Serwisy", 0);
			codes.insertElementAt(new Integer(0), 0);
		}
		
		labels.addElement("Prezent");
		codes.addElement(new Integer(1));
		
		labels.addElement("Super gry!");
		codes.addElement(new Integer(2));
		
		labels.addElement("Zamknij");
		codes.addElement(new Integer(3));
		
		labels.addElement("Nowa wersja");
		codes.addElement(new Integer(5));
		
		labels.addElement("Regulamin");
		codes.addElement(new Integer(4));
		
		menuLabels = new String[labels.size()];
		menuCodes = new int[menuLabels.length];
		for(int menuIndex = 0; menuIndex < menuLabels.length; ++menuIndex) {
			menuLabels[menuIndex] = (String)labels.elementAt(menuIndex);
			menuCodes[menuIndex] = ((Integer)codes.elementAt(menuIndex)).intValue();
		}
		// select menu option to highlight
		int activeIndex = -1;
		for(int codeIndex = 0; codeIndex < menuCodes.length; ++codeIndex) {
			if(menuCodes[codeIndex] == selected) {
				activeIndex = codeIndex;
				break;
			}
		}
		// A code that is not in the menu falls back to the first row.
		if(activeIndex == -1 && menuCodes.length > 0) activeIndex = 0;
		
		// build form
		return ChoiceForm.create(gameScreen, 4,
				"To prawdopodobnie Nil... albo nie, to pewnie Amazonka! Nie wiadomo, gdzie są jej źródła, bo nikt tam"
				+ " jeszcze nie dotarł. Rzeka stale patrolowana jest przez przyjaznych Indian w swoich kanoe, które"
				+ " nazywają dla niepoznaki Apache, Black Hawk, Schleswig-Holstein... No"
				+ " i jesteś Ty, w środku swojego jednoosobowego samolotu turystycznego PZL MUCHA. "
				+ "Z jakiego powodu się tu znajdujesz? "
				+ "Być może nie było akurat nic innego do roboty, być może za dużo wczoraj się wypiło i zamiast do domu trafiło Ci się właśnie tu, "
				+ "a być może skusiła Cię plotka, że u źródeł Rzeki czeka całe złoto należące do pewnego parabanku z Gdańska? "
				+ "Jedno jest pewne - "
				+ "u celu czeka na Ciebie odpowiedź na te i inne pytania (na przykład: dlaczego hipopotam nie tonie w wodzie, a kamień tonie), więc "
				+ "nie masz wyboru - odpalaj Muchę i leć do źródeł cieku wodnego. Tylko czy dobrze udało Ci się obrać kierunek...?\n"
				+ "\nKto pamięta River Raid ten dobrze wie o co chodzi w Operacji Rzeka. Tu nie ma wielkiej filozofii, "
				+ "tu trzeba siać spustoszenie aby uzyskać jak największy wynik! "
				+ "Lecisz swoją wspaniałą maszyną w kanionie nad tajemniczą Rzeką i rozwalasz wszystko co się rusza i to co się nie rusza najlepiej też! "
				+ "Po drodze zgarniasz masę przydatnych gadżetów i rośniesz w siłę aż staniesz się superbohaterem :) "
				+ "Pamiętaj, że masz do wykorzystania dodatkowe opcje: "
				+ "Turbo dzięki któremu sprawniej wyminiesz wroga, "
				+ "bomby którymi zwiększasz siłę rażenia i możesz pokonać wszystkich przeciwników w Twojej okolicy, oraz amunicję gotową "
				+ "rozkawałkować każdą przeszkodę. "
				+ "Nie zapomnij jednak o uzupełnianiu paliwa, jeśli nie chcesz przedwcześnie zakończyć misji. Proste? No to do dzieła!"
				+ "\n\nNawigacja: Używaj joysticka i klawiszy funkcyjnych by poruszać się po aplikacji. Zatwierdzaj wybór naciskając "
				+ "joystick (tzw. fire). Możesz też używać klawiszy 2,8,4,6 oraz 5"
				+ " jako odpowiednio góra,dół,lewo,prawo i fire. "
				+ "Zamiast klawiszy funkcyjnych możesz używać klawiszy 1 i 3."
				+ "\n\nAplikacja umożliwia bezpłatną grę!"
				+ "\n\nDodatkowe i nieobowiązkowe opcje są płatne.\n"
				+ "Koszt wysłania wiadomości na skrócony numer specjalny to: "
				+ "na numer 8064 - 0,00zł, na numer 2800 - jak za zwykły SMS, na numer 7228 - 2,46zł, "
				+ "na numer 7428 - 4,92zł, na numer 7928 - 11,07zł.\n\n"
				+ "Dodatkowe płatne opcje\n"
				+ "Bomby w liczbie 1 - 7228. Bomby w liczbie 4, Amunicja w liczbie 7+, Dotankowanie, Turbo, Odrodzenie w miejscu śmierci + dotankowanie - 7428. "
				+ "Bomby w liczbie 10, Dotankowanie z bonusem Szybszego Tankowania +10%, AutoZapis gry po każdym etapie, "
				+ "Odzyskanie zapisanej gry oraz żyć z bonusem dodatkowego życia, Powrót do etapu z którego nastąpiło cofnięcie - 7928."
				+ "\n\nWersja gry 1.6",
				menuLabels, activeIndex != -1 ? activeIndex : 0);
	}

	// result of a sent SMS
	public final void onResult(boolean yes) {
		// SMS outcome for the flow named by step; any other step closes the overlay.
		boolean hadNext = activeForm != null;
		switch(step) {
		case 3:
		case 4:
			// category subscription
			if(!yes) {
				// Each controller call here returns whether to continue. false gives the sentinel,
				// so no dialog follows.
				activeForm = controller.scheduleDaily() ? resumeFlow() : GameScreen2.emptyOverlay;
				break;
			}
			activeForm = controller.markShown() ? resumeFlow() : GameScreen2.emptyOverlay;
			break;
		case 5:
		case 6:
			// new version order
			if(yes) {
				// Ordering the new version succeeded: confirmation form 11, shown only if
				// extendLicense(2) returns true.
				activeForm = controller.extendLicense(2)
						? ChoiceForm.create(gameScreen, 11,
						"Udało się, niedługo otrzymasz wiadomość (zakładkę WAP Push) z linkiem do nowej wersji.\n\n"
						+"UWAGA: pamiętaj by przy instalacji wybrać by zachowano dane! Inaczej przepadnie Twoja zapisana gra...",
						ChoiceForm.OK_ONLY)
						: GameScreen2.emptyOverlay;
				break;
			}
			// A failed order falls back to offering the download page (dialog 12).
			activeForm = buildForm(12);
			break;
		case 7:
			// gift
			activeForm = ChoiceForm.create(gameScreen, 16,
					yes ? "Udało się! Link do aplikacji zostanie niebawem dostarczony"
							: "Nie udało się wysłać prezentu :(",
					ChoiceForm.OK_ONLY);
			break;
		default:
			activeForm = null;
			break;
		}
		if(activeForm == GameScreen2.emptyOverlay) {
			activeForm = null;
			return;
		}
		if(activeForm != null || hadNext) gameScreen.setOverlay(activeForm);
	}
	
	/**
	 * Download result: null means a connection error and an empty array means no data. The meaning
	 * depends on step, with 1 and 2 being the terms and 5 and 6 being the update check.
	 */
	public final void onDownload(byte[] content) {
		boolean hadNext = activeForm != null;
			// null = connection error
			// length == 0 = no data returned
			// show error or process regulamin/new version
		
		switch(step) {
		case 1:
		case 2:
			// parse regulamin
			if(content == null || content.length == 0) {
				// Error form type 3 is handled in onFormResult the same way as the terms form, so
				// the user returns to the agreement or the menu.
				activeForm = ChoiceForm.create(gameScreen, 3,
						"Nie udało się pobrać regulaminu spod adresu http://www.game-rules.example/regulamin.txt"
						, ChoiceForm.OK_ONLY);
				break;
			}
			// display regulamin
			regulaminText = SubscriptionMidlet.bytesToString(content);
			activeForm = buildForm(2);
			break;
		case 5:
		case 6:
			// connection error
			if(content == null) {
				activeForm = controller.extendLicense(0) ? buildForm(8) : GameScreen2.emptyOverlay;
				break;
			}
			// not new version
			if(content.length == 0) {
				// An empty body is read as "already the newest version".
				activeForm = controller.extendLicense(1) ? ChoiceForm.create(gameScreen, 9,
						"Masz najnowszą wersję", ChoiceForm.OK_ONLY) : GameScreen2.emptyOverlay;
						
				break;
			}
			// process response
			String updateResponse = new String(content);
			// Code 35 is '#'. The response must hold url#keyword#number. For example, "A#B#C"
			// gives updateUrl "A", orderKeyword "B" and smsNumber "C", and a missing '#' at either
			// split shows the error dialog.
			int divider = updateResponse.indexOf(35);
			if(divider < 0) {
				activeForm = controller.extendLicense(0) ? buildForm(8) : GameScreen2.emptyOverlay;
				break;
			}
			
			// extract update url
			updateUrl = updateResponse.substring(0, divider);
			updateResponse = updateResponse.substring(divider + 1);
			divider = updateResponse.indexOf(35);
			if(divider < 0) {
				activeForm = controller.extendLicense(0) ? buildForm(8) : GameScreen2.emptyOverlay;
				break;
			}
			
			// extract sms sending number & keyword
			orderKeyword = updateResponse.substring(0, divider);
			// smsNumber takes everything after the second '#', including any further '#'
			// characters.
			smsNumber = updateResponse.substring(divider + 1, updateResponse.length());
			// display confirmation
			activeForm = ChoiceForm.create(gameScreen, 10,
					"Nowa wersja jest już dostępna! Naciśnij OK by wysłać darmowego SMSa i otrzymać nową wersję (SMS na numer "
					+ smsNumber + " o treści " +  orderKeyword + " koszt 0,00zł).\n\nUWAGA: pamiętaj by przy instalacji wybrać by zachowano dane! Inaczej przepadnie Twoja zapisana gra...",
					ChoiceForm.CONFIRM);
			break;
		default:
			activeForm = null;
			break;
		}
		if(activeForm == GameScreen2.emptyOverlay) {
			activeForm = null;
			return;
		}
		if(activeForm != null || hadNext) gameScreen.setOverlay(activeForm);
	}
	
	
	/**
	 * Shows the cached terms or starts downloading them; the download reply lands in onDownload,
	 * so step must already be 1 or 2 when this is called.
	 */
	private ChoiceForm fetchRegulamin() {
		if(regulaminText == null) {
			controller.startDownload(
					"Pobieram regulamin, momencik...",
					"http://www.game-rules.example/regulamin.txt",
					(byte[]) null,
					"Nie udało się pobrać regulaminu spod adresu http://www.game-rules.example/regulamin.txt. Spróbować ponownie?.");
			return GameScreen2.emptyOverlay;
		}
		return buildForm(2);
	}

	
	// continue category flow
	private ChoiceForm resumeFlow() {
		// Ends the category flow. From the start-up prompt (step 3), startForm runs again so a
		// pending update prompt can follow or null closes the overlay; from the menu it returns
		// there with "Serwisy" highlighted.
		if(step == 3) {
			step = 0;
			return startForm();
		}
		step = 0;
		return buildMenu(0);
	}
	
	/**
	 * Same as resumeFlow for the update flow; from the menu it returns with "Nowa wersja" (code 5)
	 * highlighted.
	 */
	private ChoiceForm resumeUpdateFlow() {
		if(step == 5) {
			step = 0;
			return startForm();
		}
		step = 0;
		return buildMenu(5);
	}
	
	/**
	 * Hands off to the controller with code 4; used by the menu's "Super gry!" entry and by action
	 * code 3.
	 */
	public void openShop() {
		controller.quit(4);
	}
	
	// forms processing
	public void onFormResult(Object result) {
		// Dispatches on the type of the form just answered. activeForm must be non-null here,
		// since its type and selection are read. Unlike the other handlers, this one always calls
		// setOverlay unless the sentinel was produced.
		switch(activeForm.type) {
		
		// first run agreement
		case 1:
			// buttonCodes maps the chosen button to an action: 0 or 3 accepts, 1 shows the terms,
			// 2 leaves through the same post(10, null) that tick issues after exit is confirmed.
			switch(buttonCodes[activeForm.selectedIndex()]) {
			case 0:
			case 3:
				step = 0;
				// After acceptance, startForm may chain straight into a due category or update
				// prompt, or return null to close the overlay.
				activeForm = controller.acceptTerms() ? startForm() : GameScreen2.emptyOverlay;
				break;
			case 1:
				// step stays 1 here, so closing the terms returns to the agreement instead of the
				// menu.
				activeForm = fetchRegulamin();
				break;
			case 2:
				step = 0;
				activeForm = null;
				controller.post(10, null);
				break;
			}
			break;
		case 2:
		case 3:
			// from regulamin or its download error
			// back to agreement on first run
			if(step == 1) {
				activeForm = buildForm(1);
				break;
			}
			// return to menu
			step = 0;
			activeForm = buildMenu(4);
			break;
			
		case 4:
			// menuCodes turns the selected row back into the code assigned in buildMenu.
			switch(menuCodes[activeForm.selectedIndex()]) {
			case 0:
				// categories
				step = 4;
				activeForm = buildForm(6);
				break;
			case 1:
				// recommend
				step = 7;
				activeForm = buildForm(14);
				break;
			case 2:
				// more games
				activeForm = GameScreen2.emptyOverlay;
				gameScreen.setOverlay(null);
				openShop();
				break;
			case 5:
				// update
				step = 6;
				activeForm = buildForm(7);
				break;
			case 4:
				// regulamin
				step = 2;
				activeForm = fetchRegulamin();
				break;
			default:
				activeForm = null;
				break;
			}
			break;
		case 5:
			if(activeForm.selectedIndex() == 1) {
				// exit confirmed
				phase = 6;
				activeForm = null;
			}
			else {
				// stay
				activeForm = null;
			}
			break;
		case 6:
			if(activeForm.selectedIndex() == 0) {
				// subscribe category
				int categoryIndex = controller.currentCategory;
				// The SMS number comes from the category's table entry through keyOffset and
				// keyDivisor, and the text is "START " plus the category name and suffix. The
				// result returns through onResult with step 3 or 4.
				controller.sendSms("Zapisuję...",
						String.valueOf((SubscriptionMidlet.emptyIntArray[categoryIndex] - SubscriptionMidlet.keyOffset) / SubscriptionMidlet.keyDivisor),
						new StringBuffer(5 + SubscriptionMidlet.categoryNames[categoryIndex].length() + controller.suffix.length())
						.append("START ").append(SubscriptionMidlet.categoryNames[categoryIndex]).append(controller.suffix).toString(),
						"Nie udało się zapisać, spróbować jeszcze raz?");
				activeForm = GameScreen2.emptyOverlay;
			}
			else {
				// return to menu
				activeForm = controller.scheduleDaily()
					? resumeFlow()
					: GameScreen2.emptyOverlay;
			}
			break;
			
		case 7:
			if(activeForm.selectedIndex() == 0) {
				// download info page
				controller.startDownload(
						"Sprawdzam czy jest nowsza wersja...",
						"http://www.update-catalogue.example/catalogue/IsUpdate.aspx?id=YOUR_APP_ID",
						(byte[]) null,
						"Podczas sprawdzania wystąpił błąd. Pamiętaj, że musisz mieć skonfigurowany Internet i pozwolić na połączenie! Spróbować ponownie?");
				activeForm = GameScreen2.emptyOverlay;
			}
			else {
				// cancel, return to menu
				activeForm = controller.extendLicense(3)
					? resumeUpdateFlow()
					: GameScreen2.emptyOverlay;
			}
			break;
		case 8:
		case 9:
		case 11:
		case 13:
			// return to menu
			activeForm = resumeUpdateFlow();
			break;
		case 10:
			if(activeForm.selectedIndex() == 0) {
				// order & download new version
				controller.sendSms(
						"Zamawiam nową wersję",
						smsNumber,
						new StringBuffer(10 + orderKeyword.length() + controller.prefix.length())
							.append("J2MEORDER#").append(orderKeyword).append("#RZEKA").append(controller.prefix).toString(),
						"Nie udało się zamówić nowej wersji, spróbować jeszcze raz?");
				activeForm = GameScreen2.emptyOverlay;
			}
			else {
				activeForm = buildForm(12);
			}
			break;
		case 12:
			if(activeForm.selectedIndex() == 0) {
				// download via wap
				if(!controller.openUrl(updateUrl)) {
					activeForm = controller.extendLicense(0)
							? ChoiceForm.create(gameScreen, 13,
							new StringBuffer("Nie udało się połączyć ze stroną WAP. Aby pobrać najnowszą wersję ręcznie wyślij SMS o treści ")
							.append(orderKeyword).append(" na numer ").append(smsNumber).append(" koszt 0,00zł").toString(),
							ChoiceForm.OK_ONLY)
							: GameScreen2.emptyOverlay;
					break;
				}
				activeForm = null;
				break;
			}
			activeForm = controller.extendLicense(2)
				? resumeUpdateFlow()
				: GameScreen2.emptyOverlay;
			break;

		case 14:
		case 15:
			// Form 15 (invalid number) always reopens entry, while form 14 does so only on its
			// first button. The text box is prefilled with the previous entry after askPhone.
			if(activeForm.type == 15 || activeForm.selectedIndex() == 0) {
				// ask for the phone number
				gameScreen.setOverlay(null);
				controller.askPhone();
				gameScreen.textBox.setString(phoneNumber);
				activeForm = GameScreen2.emptyOverlay;
				break;
			}
			step = 0;
			activeForm = null;
			break;
		case 16:
			step = 0;
			activeForm = null;
			break;
		default:
			activeForm = null;
			break;
		}
		
		if(activeForm == GameScreen2.emptyOverlay) {
			activeForm = null;
			return;
		}
		
		gameScreen.setOverlay(activeForm);
	}

	/**
	 * Chooses the start-up prompt: a due category wins (step 3, dialog 6), then a reached
	 * expiryTime (step 5, dialog 7); otherwise null, meaning nothing to show.
	 */
	private ChoiceForm startForm() {
		int expired = controller.isDue() ? 3 : (controller.expiryTime <= SubscriptionMidlet.now() ? 5 : 0);
		if(expired != 0) {
			step = expired;
			return buildForm(expired == 3 ? 6 : 7);
		}
		return null;
	}

	/**
	 * Keys count only in idle phase 2 with no overlay up or pending. Always returns false.
	 */
	public final boolean onKeyPressed(int mode, int keyId) {
		// listens for keypad or menu
		if(phase != 2 || activeForm != null || initialForm != null) return false;
		// moving...
		if(keyId == -2 || keyId == -1) {
			// Move keys are ignored in mode 1.
			if(mode == 1) return false;
			// move cursor
			if(actionIndex == -1) {
				actionIndex = keyId == -2 ? 0 : actionCodes.length - 1;
				return false;
			}
			// Adding the length keeps the sum non-negative before the modulo. With 4 actions,
			// index 0 and key -1 give (4+0-1)%4 = 3, and index 3 and key -2 give 0. The move
			// itself is applied later by tick.
			pendingIndex = (
				actionCodes.length
				+ actionIndex + (keyId == -2 ? 1 : -1)
			) % actionCodes.length;
			return false;
		}
			
		// selecting...
		if(keyId == -5 && mode == 0 && actionIndex != -1) {
			// pressedIndex is what tick phase 6 later reads, including after the exit dialog sets
			// phase 6.
			pressedIndex = actionIndex;
			switch(actionCodes[actionIndex]) {
			case 0:
				phase = 6;
				break;
			case 1:
				// menu
				gameScreen.setOverlay(activeForm = buildMenu(controller.hasCategory() ? 0 : 1));
				break;
			case 2:
				// recommend
				step = 7;
				gameScreen.setOverlay(activeForm = buildForm(14));
				break;
			case 3:
				openShop();
				break;
			case 4:
				// exit confirmation
				gameScreen.setOverlay(activeForm = ChoiceForm.create(gameScreen, 5,
									"Zamknąć aplikację?",
									new String[] {"Nie!", "Tak"}));
				break;
			}
		}
		return false;
	}

	/**
	 * Runs from tick on the transition out of phase 0.
	 */
	public void onStart() {
		// called once on start
	}
	
	/**
	 * Runs on every tick in phase 3, including the tick that falls through from phase 2.
	 */
	public void onFrame() {
		// called while the cursor moves
	}
	
	public boolean tick() {
		/*
		 * phases
		 * 0 - start
		 * 1 - wait before idle
		 * 2 - idle, waiting for input
		 * 3 - cursor move
		 * 4, 5 - delay before processing
		 * 6 - process chosen action
		 * 7 - done
		 */
		int next = -1;
		// Cases 0, 2 and 4 set phaseStartTime to the current frame and fall into the next case,
		// whose check then passes on the same tick. Phase 0 reaches idle in one tick, and a queued
		// cursor move is applied in the tick it starts.
		switch(phase) {
		case 0:
			phaseStartTime = frameCounter;
			onStart();
			next = 1;
		case 1:
			// idle
			if(frameCounter >= phaseStartTime) {
				next = 2;
			}
			break;
			
		case 2:
			// idle
			if(overlayPending && initialForm != null) {
				// The initial form is shown asynchronously only once overlayPending is true;
				// clearing initialForm then lets onKeyPressed accept keys.
				gameScreen.setOverlayAsync(activeForm = initialForm);
				initialForm = null;
			}
			if(pendingIndex == -1) break;
			phaseStartTime = frameCounter;
			next = 3;
			// falls through to the cursor move
		case 3:
			if(frameCounter >= phaseStartTime) {
				// The queued target becomes the highlighted action and the queue is cleared.
				actionIndex = pendingIndex;
				pendingIndex = -1;
				next = 2;
			}
			onFrame();
			break;
			
		// command selection processing
		case 4:
			phaseStartTime = frameCounter;
			next = 5;
		case 5:
			// short delay
			if(frameCounter >= phaseStartTime) {
				next = 6;				
			}
			break;
		case 6:
			// process
			switch(actionCodes[pressedIndex]) {
				case 0:
					controller.post(17, wakeToken);
					break;
				case 4:
					// exit confirmed
					controller.post(10, null);
					break;
			}
			next = 7;
			break;
		}
		// The phase changes only when a case chose a next phase.
		if(next != -1) this.phase = next;
		return false;
	}
	
	/**
	 * The controller's ready flag means the first-run agreement is built at most once, and only
	 * while startChecked is false. Its buttons and codes depend on recordStoreReady. When no
	 * agreement is needed, initialForm falls back to startForm, which may set step 3 or 5.
	 */
	public AgreementScreen(GameScreen2 gameScreen, int[] actionCodes) {
		super(gameScreen);
		controller = gameScreen.controller;
		this.actionCodes = actionCodes;
		
		actionIndex = 0;
		phase = 0;
		if(!controller.ready) {
			controller.ready = true;
			if(!controller.startChecked) {
				// first run agreement
				if(controller.recordStoreReady) {
					buttonLabels = new String[]{"OK"};
					buttonCodes = new int[]{3};
				}
				else {
					buttonLabels = new String[] {"Akceptuję", "Regulamin", "Wyjście"};
					buttonCodes = new int[] {0, 1, 2};
				}
				initialForm = buildForm(1);
				// step 1 makes returning from the terms go back to the agreement.
				step = 1;
			}
		}
		initialForm = initialForm != null ? initialForm : startForm();
	}
}

/*
 * Holds the constants the app uses to address its server API and read its replies, grouped as
 * nested singletons inside ApiConst. API_ACTION gives path strings under api/. API_METHOD has one
 * nested object per path, carrying the method names valid there and matched to the path by an
 * identical object and constant name, so a call is named by a pair such as API_ACTION.MAIL with
 * API_METHOD.MAIL.SEND. API_ACT numbers client-side operations, and its KDoc links many of them to
 * such a pair. API_CODE numbers server result codes, where zero means success and each other group
 * is offset by thousands. Every value is a const val, so Kotlin copies it into each call site, and
 * after a change the callers must be recompiled to see the new value.
 */
package com.mt.app.spaces.classes.api

/**
 * ApiConst is only a namespace with no state of its own. Its nested objects, and the objects
 * nested in API_METHOD and API_CODE, are reached through the class name, as in
 * ApiConst.API_CODE.MAIL, without creating any instance.
 */
class ApiConst {

    /**
     * Коды операций
     */
    public object API_ACT {
        /**
         * 1 [API_ACTION.MAIL]:[API_METHOD.MAIL.MESSAGES]
         */
        const val MAIL_MESSAGE_RECEIVE = 1

        /**
         * 2 [API_ACTION.MAIL]:[API_METHOD.MAIL.MARK_CONTACTS_READ]
         */
        const val MAIL_CONTACT_READ = 2
        /**
         * No constant in API_ACT has the value 3, so the codes are not contiguous and a code has
         * to be matched against the named constants rather than checked against a numeric range.
         * Unlike its neighbours with KDoc, this one names no action and method pair.
         */
        const val MAIL_CONTACT_SWAP = 4
        /**
         * Like MAIL_CONTACT_SWAP, it carries no KDoc link to an API_ACTION and API_METHOD pair, so
         * the endpoint behind it is not recorded here.
         */
        const val MAIL_CONTACT_ERASE = 5

        /**
         * 6 [API_ACTION.MAIL]:[API_METHOD.MAIL.ARCHIVE_CONTACTS]
         */
        const val MAIL_CONTACT_ARCHIVE = 6

        /**
         * 7 [API_ACTION.MAIL]:[API_METHOD.MAIL.SPAM_CONTACTS]
         */
        const val MAIL_CONTACT_SPAM = 7

        /**
         * 8 [API_ACTION.MAIL]:[API_METHOD.MAIL.CLEAR_GARBAGE]
         */
        const val MAIL_CLEAR_GARBAGE = 8
        /**
         * Values 9, 10 and 11 follow MAIL_CLEAR_GARBAGE without a gap. The next mail code after
         * them is 18, so 12 to 17 are unused in this object.
         */
        const val MAIL_MESSAGE_FAV = 9
        /**
         * A message-level counterpart to MAIL_CONTACT_SWAP (4). The two are separate numbers, so
         * code handling one does not react to the other.
         */
        const val MAIL_MESSAGE_SWAP = 10
        /**
         * Message erase is 11, while contact erase is MAIL_CONTACT_ERASE (5). Each code stands
         * alone and the numbers share no pattern.
         */
        const val MAIL_MESSAGE_ERASE = 11
        /**
         * 18 sits apart from the other MAIL_ codes, so a new mail code cannot be placed by
         * counting upward from 11.
         */
        const val MAIL_MESSAGE_SEND = 18

        /**
         * 19 [API_ACTION.SYNC]:[API_METHOD.SYNC.SYNC_CONTACTS]
         */
        const val SYNC_MESSAGE_RECEIVE = 19

        /**
         * 20 [API_ACTION.COMMON]:[API_METHOD.COMMON.ANDROID_NOTIFICATION_SHOW]
         */
        const val NOTIFICATION_SEND = 20

        /**
         * 21 [API_ACTION.COMMON]:[API_METHOD.COMMON.GET_TOP_COUNTERS]
         */
        const val TOP_COUNTER_UPDATE = 21
        /**
         * Followed by MAIL_TYPING at 24, so 23 is unused. Like other entries without KDoc, it
         * names no endpoint.
         */
        const val FLUSH_STICKERS_CACHE = 22

        /**
         * 24 [API_ACTION.MAIL]:типинг
         */
        const val MAIL_TYPING = 24

        /**
         * 26
         */
        const val REFRESH_WIDGETS = 26

        /**
         * 28 [API_ACT.REFRESH_SETTINGS]
         */
        const val REFRESH_SETTINGS = 28
        /**
         * An Int here, while API_METHOD.SESSION.LOGOUT is the String "logout". Both are named
         * LOGOUT, so importing both objects unqualified makes the bare name ambiguous. Keep the
         * object prefix at the use site.
         */
        const val LOGOUT = 30

        /**
         * 34
         */
        const val LOADED_FILE = 34
        /**
         * 40 and 41 are declared before MAIL_TALK_MEMBER_LEAVE (38), so declaration order is not
         * numeric order. Before picking a new code, scan the whole object for its largest value,
         * which is currently REKLAMA_OFF at 52.
         */
        const val COMMENT_ADD = 40
        /**
         * Paired with COMMENT_ADD by name and by the consecutive number. It has no KDoc, so which
         * API_METHOD.COMMENT entry it relates to is not stated here.
         */
        const val COMMENT_DELETE = 41

        /**
         * 38 [API_ACTION.MAIL]:[API_METHOD.MAIL.DELETE_TALK_MEMBER]
         */
        const val MAIL_TALK_MEMBER_LEAVE = 38;

        /**
         * 46 [API_ACTION.LENTA]:[API_METHOD.LENTA.GET_ITEMS]
         */
        const val LENTA_POPULAR_DONE = 46

        /**
         * 47 [API_ACTION.FRIENDS]:[API_METHOD.FRIENDS.CHANGE_SYNC_OFFER_STATUS]
         */
        const val SYNC_FRIEND_STATUS_CHANGED = 47

        /**
         * 48 [API_ACTION.USERS]
         * запрос обновления текущего юзера
         */
        const val UPDATE_CURRENT_USER = 48

        /**
         * 49 [API_ACTION.MAIL]
         */
        const val MAIL_TALK_CHANGE = 49

        /**
         * 50 [API_ACTION.JOURNAL]
         */
        const val UPDATE_JOURNAL = 50

        /**
         * 51
         */
        const val MAIL_TALK_CLEAR = 51

        /**
         * 52
         */
        const val REKLAMA_OFF = 52
    }

    /**
     * Every value starts with "api/", but the text after it does not always match the constant
     * name: COMMENT is "api/comments", COMPLAIN is "api/complaints" and USER_GROUP is
     * "api/user_groups". A path therefore has to be taken from the constant and never built from
     * its name.
     */
    public object API_ACTION {
        const val APP = "api/app"
        const val SESSION = "api/session"
        const val USERS = "api/users"
        const val COMMON = "api/common"
        const val INDEX = "api/index"
        const val FRIENDS = "api/friends"
        const val MAIL = "api/mail"
        const val LENTA = "api/lenta"
        const val FILES = "api/files"
        const val SHARED_ZONE = "api/shared_zone"
        const val BLACKLIST = "api/blacklist"
        const val UOBJ = "api/uobj"
        const val DIARY = "api/diary"
        const val SETTINGS = "api/settings"
        const val VOTING = "api/voting"
        const val COMMENT = "api/comments"
        const val COMPLAIN = "api/complaints"
        const val JOURNAL = "api/journal"
        const val SERVICES = "api/services"
        const val MYSITE = "api/mysite"
        const val SIDEBAR = "api/sidebar"
        const val SYNC = "api/sync"
        const val USER_GROUP = "api/user_groups"
        /**
         * Its path text does not spell the constant name, unlike most entries here. Searching the
         * code for the name's text will not find this path, so reach it only through the constant.
         */
        const val REKLAMA = "api/ama1k3r"

        /**
         * REG is declared apart from the block above. It pairs with API_METHOD.REG, whose values
         * are snake_case rather than camelCase.
         */
        const val REG = "api/reg"

        /**
         * SEARCH here is a path. API_METHOD.FILES.SEARCH is a method string with the same
         * identifier, so keep the object prefix when both are in scope.
         */
        const val SEARCH = "api/search"
    }

    /**
     * Method strings repeat across groups. "delete" appears in FILES, BLACKLIST, VOTING, COMMENT
     * and APP, "getRawText" in COMMENT and MAIL, "updateSettings" in LENTA and MAIL, "getSettings"
     * in JOURNAL and MAIL, and "list" in BLACKLIST and SHARED_ZONE. A method string therefore
     * identifies an endpoint only together with its API_ACTION path.
     */
    public class API_METHOD {

        /**
         * The only group whose values use underscores, as in "restore_request". When adding
         * entries, copy the exact text rather than following the camelCase style of the other
         * groups.
         */
        public object REG {
            const val NEW = "new"
            const val CONFIRM = "confirm"
            const val RESTORE_REQUEST = "restore_request"
            const val RESTORE_CONFIRM = "restore_confirm"
        }

        /**
         * API_ACT.NOTIFICATION_SEND and API_ACT.TOP_COUNTER_UPDATE link to this group in their
         * KDoc. Note that GET_TOP_COUNTERS has the value "getTopCounts", so the constant name and
         * the string differ.
         */
        public object COMMON {
            const val ON_APP_OPEN = "onAppOpen"
            const val ON_ACTION = "onAction"
            const val COUNTRY = "country"

            const val GET_TOP_COUNTERS = "getTopCounts"
            const val GET_REG_TEXT = "getRegText"
            const val ANDROID_NOTIFICATION_SHOW = "androidNotificationShow"
            const val ANDROID_NOTIFICATION_GO = "androidNotificationGo"
            const val GET_STICKERS = "getStickers"
            const val GET_COMMON_LINKS_INFO = "getCommonLinksInfo"
            const val GET_CLIPBOARD_LINK = "getClipboardLink"
            const val COPY_URL = "copyURL"

            const val CAN_SMS_REG = "canSmsReg"
            const val GET_OAUTH_LINKS = "getOAuthLinks"

            const val GET_ANDROID_TRANSFER_INFO = "getAndroidTransferInfo"
        }

        /**
         * ONLINE maps to "isOnline"; the constant name drops the "is" prefix that the string
         * carries.
         */
        public object USERS {
            const val ONLINE = "isOnline"
        }

        /**
         * LOGIN and LOGIN_EXTERNAL are separate methods with separate strings. API_CODE.AUTH,
         * numbered 1001 to 1009, lists the auth-related results.
         */
        public object SESSION {
            const val LOGIN = "login"
            const val LOGOUT = "logout"
            const val GCM_ADD = "addGCMKey"
            const val LOGIN_EXTERNAL = "loginExternal"
            const val CHECK = "check"
        }

        /**
         * Results of file calls fall in API_CODE.FILES (9001 to 9019). SEARCH shares its
         * identifier with API_ACTION.SEARCH, but it is a method string inside the "api/files"
         * path.
         */
        public object FILES {
            const val GET_FILE_PAGE = "getFilePage"
            const val GET_IMAGE = "getImage"
            const val GET_FILES = "getFiles"
            const val GET_COLLECTIONS = "getCollections"
            const val GET_UPLOAD_INFO = "getUploadInfo"
            const val REVEAL_FILE = "revealFile"
            const val HIDE_FILE = "hideFile"
            const val DELETE = "delete"

            const val SELECT = "select"

            const val SEARCH = "search"
            const val GET_SEARCH_TOKEN = "getSearchToken"

            const val GET_ACTION_BAR_INFO = "getActionBarInfo"

            const val CREATE_DIR = "createDir"
            const val COPY2ME = "copy2me"
        }

        /**
         * API_ACT.SYNC_FRIEND_STATUS_CHANGED links by KDoc to CHANGE_SYNC_OFFER_STATUS.
         * API_CODE.FRIENDS 4012 and 4013 describe sync requests that were declined or do not
         * exist.
         */
        public object FRIENDS {
            const val OFFER = "offer"
            const val SYNC_OFFER = "syncOffer"
            const val CHANGE_SYNC_OFFER_STATUS = "changeSyncOfferStatus"
        }

        public object MYSITE {
            const val GET_USER = "getUser"
        }

        public object SIDEBAR {
            const val GET = "get"
        }

        /**
         * The single method here is the one the KDoc of API_ACT.SYNC_MESSAGE_RECEIVE (19) points
         * to.
         */
        public object SYNC {
            const val SYNC_CONTACTS = "syncContacts"
        }

        public object USER_GROUP {
            const val ACCESS_LIST = "accessList"
            const val MAIL_LIST = "mailList"
        }

        /**
         * DELETE and LIST have values ("delete", "list") that also occur in other groups, so they
         * only have meaning together with API_ACTION.BLACKLIST.
         */
        public object BLACKLIST {
            const val ADD = "add"
            const val DELETE = "delete"
            const val LIST = "list"
            const val OBJECT_MESSAGE = "objectMessage"
        }

        public object DIARY {
            const val GET_FULL_SUBJECT = "getFullSubject"
            const val GET_OBJECT_SHARE = "getObjectShare"
            const val SHARE_OBJECT = "shareObject"
        }

        /**
         * Result codes for these calls include API_CODE.VOTING 8001 (vote record not found) and
         * 8002 (dislike not allowed for this voting type).
         */
        public object VOTING {
            const val LIKE = "like"
            const val DELETE = "delete"
        }

        /**
         * Pairs with API_ACTION.COMMENT, whose path is the plural "api/comments".
         * API_ACT.COMMENT_ADD and COMMENT_DELETE share names with ADD and DELETE here, but they
         * are Ints, not method strings.
         */
        public object COMMENT {
            const val GET_CONTAINER = "getContainer"
            const val DELETE = "delete"
            const val ADD = "add"
            const val GET_RAW_TEXT = "getRawText"
            const val READ_LAST = "readLast"
            const val GET_SUB_COMMENT_BUTTON_TEXTS = "getSubCommentButtonTexts"
        }

        public object COMPLAIN {
            const val REASON_LIST = "getReasonList"
            const val SPAM_COMPLAIN = "spamComplain"
            const val FILE_COMPLAIN = "fileComplain"
        }

        /**
         * RESTORE is the only method value in API_METHOD that contains a slash, repeating the uobj
         * word of its path. Any code that treats a method as a single segment will see two here.
         */
        public object UOBJ {
            const val VIEW = "view"

            const val RESTORE = "uobj/restore"
        }

        /**
         * JOURNAL_PRO_MODE has the value "journal". That value is a method name within
         * "api/settings" and is unrelated to the API_ACTION.JOURNAL path, although the text
         * matches its last segment.
         */
        public object SETTINGS {
            const val JOURNAL_PRO_MODE = "journal"
        }

        /**
         * GET_DIR_LIST and GET_LIST map to "dirList" and "list" without the get prefix their names
         * carry, while GET_RULES keeps it as "getRules".
         */
        public object SHARED_ZONE {
            const val GET_DIR_LIST = "dirList"
            const val GET_LIST = "list"
            const val LIST_FOR_ADD = "listForAdd"
            const val CHECK_FILE_FOR_ADD = "checkFileForAdd"
            const val ADD_FILE = "addFile"
            const val GET_RULES = "getRules"
        }

        /**
         * ADS_OFF_INFO maps to "getAdsOffInfo" and ADULT_CONTENT to "adultConfirm". For these
         * constants the name does not predict the string.
         */
        public object SERVICES {
            const val VERIFY_ANDROID_PURCHASE = "verifyAndroidPurchase"
            const val ADS_OFF = "adsOff"
            const val ADS_OFF_INFO = "getAdsOffInfo"

            const val ADULT_CONTENT = "adultConfirm"
        }

        public object INDEX {
            const val GET_PAGE = "page"
        }

        public object SEARCH {
            const val GET_SUGGESTIONS = "getSuggestions"
        }

        public object APP {
            const val GET_PAGE = "appPage"
            const val DELETE = "delete"
        }

        public object REKLAMA {
            const val GET_YANDEX_ID = "getYandexIdForApp"
        }

        /**
         * API_ACT.UPDATE_JOURNAL (50) refers to the journal path. API_CODE.JOURNAL holds the
         * single result code 20001 for a record that is not found.
         */
        public object JOURNAL {
            const val GET_RECORDS = "getRecords"
            const val RECORDS_BY_IDS = "getRecordsWidgetsByIds"
            const val CLEAR_NEW = "clearNew"
            const val DELETE_ALL = "deleteAll"
            const val GET_SETTINGS = "getSettings"
            const val CHANGE_SETTINGS = "changeSettings"
            const val SHUT = "shut"
            const val SUBSCRIBE = "subscribe"
        }

        /**
         * API_ACT.LENTA_POPULAR_DONE links to GET_ITEMS in its KDoc. USER_AUTHOR_BLOCK and
         * USER_AUTHOR_BLOCK_DELETE map to "authorBlock" and "authorBlockDelete" without the USER
         * part of their names.
         */
        public object LENTA {
            const val GET_ITEMS = "getItems"
            const val GET_OBJECTS = "getObjects"
            const val GET_OBJECTS_BY_IDS = "getObjectsByIds"
            const val UPDATE_SETTINGS = "updateSettings"
            const val GET_SETTINGS_FORM = "getSettingsForm"
            const val AUTHOR_ADD = "authorAdd"
            const val USER_AUTHOR_BLOCK = "authorBlock"
            const val GET_AUTHORS = "getAuthors"
            const val OBJECT_FOR_NOTIFICATION = "getObjectForNotification"
            const val GET_BLOCKED_AUTHORS = "getBlockedAuthors"
            const val AUTHOR_DELETE = "authorDelete"
            const val USER_AUTHOR_BLOCK_DELETE = "authorBlockDelete"
            const val OBJECT_DELETE = "objectDelete"
        }

        /**
         * The largest method group. API_ACT.MAIL_MESSAGE_RECEIVE, MAIL_CONTACT_READ,
         * MAIL_CONTACT_ARCHIVE, MAIL_CONTACT_SPAM, MAIL_CLEAR_GARBAGE and MAIL_TALK_MEMBER_LEAVE
         * name entries here in their KDoc. GET_RAW_TEXT, UPDATE_SETTINGS and GET_SETTINGS share
         * their strings with other groups.
         */
        public object MAIL {
            const val MESSAGES = "getMessages"
            const val MESSAGES_BY_IDS = "getMessagesByIds"
            const val GET_RAW_TEXT = "getRawText"
            const val SEND = "sendMessage"
            const val SWAP_MESSAGES = "swapMessages"
            const val GET_CONTACTS = "getContacts"
            const val GET_CONTACTS_BY_IDS = "getContactsByIds"
            const val GET_CONTACT_ATTACHES = "getContactAttaches"
            const val SECTIONS_COUNTERS = "getSectionsCounters"
            const val SWAP_CONTACTS = "swapContacts"
            const val SPAM_CONTACTS = "spamContacts"
            const val CLEAR_GARBAGE = "clearGarbage"
            const val RESET_TOP_CNT = "resetMailEventsCnt"
            const val TYPING = "typing"
            const val ERASE_MESSAGES = "eraseMessages"
            const val FAV_MESSAGES = "favMessages"
            const val ERASE_CONTACTS = "eraseContacts"
            const val ARCHIVE_CONTACTS = "archiveContacts"
            const val MARK_CONTACTS_READ = "markContactsAsRead"
            const val FIND_CONTACT = "findContact"
            const val ADD_TALK_MEMBERS = "addTalkMembers"
            const val TALK_NAME_EDIT = "talkNameEdit"
            const val TALK_AVATAR_EDIT = "talkAvatarEdit"
            const val TALK_AVATAR_DELETE = "talkAvatarDelete"
            const val GET_TALK_SUBTITLE = "getTalkSubtitle"
            const val CLEAR_TALK = "clearTalk"
            const val DELETE_TALK_MEMBER = "deleteTalkMember"
            const val UPDATE_SETTINGS = "updateSettings"
            const val TALK_NOTIFICATIONS = "talkNotifications"
            const val GET_SETTINGS = "getSettings"
            const val LEAVE_TALK = "leaveTalk"
            const val INFO_BY_TALK_ID = "getInfoByTalkId"
            const val GET_TALK_MEMBERS = "getTalkMembers"
        }
    }

    /**
     * Коды ошибок
     */
    public class API_CODE {

        /**
         * SUCCESS (0) is the only code here that marks success. The values run from 0 to 26 and
         * then jump to 32. The number 7 is also API_ACT.MAIL_CONTACT_SPAM and
         * AUTH_ERROR.LAST_PHONE_DIGITS_REQUIRED, so compare a number against the constant from the
         * object matching its source.
         */
        public object COMMON {
            /**
             * Успешное выполнение операции
             */
            const val SUCCESS = 0

            /**
             * Нужна капча
             */
            const val ERR_NEED_CAPTCHA = 1

            /**
             * Неизвестный метод
             */
            const val ERR_UNKNOWN_METHOD = 2

            /**
             * Пользователь не найден
             */
            const val ERR_USER_NOT_FOUND = 3

            /**
             * Введён неправильный код на картинке
             */
            const val ERR_WRONG_CAPTCHA_CODE = 4

            /**
             * Пустое сообщение
             */
            const val ERR_EMPTY_MESSAGE = 5

            /**
             * Неизвестная ошибка
             */
            const val ERR_UNKNOWN_ERROR = 6

            /**
             * слишком частая операция
             */
            const val ERR_OFTEN_OPERATION = 7

            /**
             * неверный ck
             */
            const val ERR_WRONG_CK = 8

            /**
             * не отправлены сообщения смс
             */
            const val ERR_SMS_NOT_SEND = 9

            /**
             * неизвестная ошибка, попробуйте повторить операцию либо позже
             */
            const val ERR_UNKNOWN_ERROR_PLEASE_RETRY = 10

            /**
             * Доступ запрещен.
             */
            const val ERR_FORBIDDEN = 11

            /**
             * Неверный запрос. Код обозначает неверно заданные параметры запроса
             */
            const val ERR_BAD_REQUEST = 12

            /**
             * Нужно подтверждение действия
             */
            const val ERR_NEED_CONFIRM_ACTION = 13

            /**
             * Пользователь в Вашем чёрном списке
             */
            const val ERR_USER_IN_YOUR_BLACKLIST = 14

            /**
             * Вы находитесь в чёрном списке пользователя
             */
            const val ERR_YOU_IN_USER_BLACKLIST = 15

            /**
             * Слишком длинное сообщение
             */
            const val ERR_MESSAGE_TOO_LONG = 16

            /**
             * Сообщение с неоплаченными стикерами
             */
            const val ERR_MESSAGE_WITH_UNPAID_STICKERS = 17

            /**
             * Ошибка отправки Google Cloud Message
             */
            const val ERR_GCM = 18

            /**
             * По указанному номеру не найден аккаунт
             */
            const val ERR_USER_ACT_PHONE_NOT_FOUND = 19

            /**
             * Объект не найден
             */
            const val ERR_OBJECT_NOT_FOUND = 20

            /**
             * Пользователь является владельцем
             */
            const val ERR_USER_IS_OWNER = 21

            /**
             * Комьюнити не найдено
             */
            const val ERR_COMM_NOT_FOUND = 22

            /**
             * Введен некорректный Email
             */
            const val ERR_WRONG_EMAIL = 23

            /**
             * Некорректный телефон
             */
            const val ERR_WRONG_PHONE = 24

            /**
             * Пользователь заблокированн.
             */
            const val ERR_USER_IS_BLOCKED = 25

            /**
             * Пользователь заморожен.
             */
            const val ERR_USER_IS_FROZEN = 26

            /**
             * недостаточно карма для выполнения действия
             */
            const val ERR_NOT_ENOUGH_KARMA = 32
        }

        /**
         * AUTH codes are 1000 plus their index. Example: 1003 divided by 1000 gives 1, which is
         * this group, and the remainder 3 is ERR_WRONG_LOGIN_OR_PASSWORD. No COMMON code reaches
         * 1000, so the two groups never collide.
         */
        public object AUTH {
            /**
             * AUTH:Нужно авторизоваться
             */
            const val ERR_AUTH_REQUIRED = 1001

            /**
             * AUTH:Не задан или пустой логин или пароль
             */
            const val ERR_EMPTY_LOGIN_OR_PASSWORD = 1002

            /**
             * AUTH:Неверный логин или пароль
             */
            const val ERR_WRONG_LOGIN_OR_PASSWORD = 1003

            /**
             * AUTH:Сессия не найдена
             */
            const val ERR_SESSION_NOT_FOUND = 1004

            /**
             * AUTH:Модель юзера не собрана.
             */
            const val ERR_USER_MODEL_NOT_CONSTRUCTED = 1005

            /**
             * AUTH:Возникла ошибка авторизации.
             */
            const val ERR_AUTH_ERROR = 1006

            /**
             * AUTH:Вы уже авторизованны.
             */
            const val ERR_ALREADY_LOGGED_IN = 1007

            /**
             * AUTH:Нужна активация.
             */
            const val ERR_ACTIVATION_REQUIRED = 1008

            /**
             * AUTH:Разморозка аккаунта.
             */
            const val ERR_ACCOUNT_UNFREEZE = 1009
        }

        /**
         * MAIL codes run without gaps from 2001 to 2011. ERR_WRONG_EMAIL_FORMAT (2008) and
         * COMMON.ERR_WRONG_EMAIL (23) are distinct numbers for similar cases, so a check for one
         * does not match the other.
         */
        public object MAIL {
            /**
             * MAIL:Контакт не найден
             */
            const val ERR_CONTACT_NOT_FOUND = 2001

            /**
             * MAIL:Ошибка сообщения
             */
            const val ERR_MESSAGE_ERROR = 2002

            /**
             * MAIL:Сработал антиспам, отправка запрещена
             */
            const val ERR_SPAM_CONTROL = 2003

            /**
             * MAIL:Отправлять сообщения можно только администрации
             */
            const val ERR_ADMIN_SEND_DENIED = 2004

            /**
             * MAIL:Ваши сообщения еще удаляются, дождитесь окончания чистки и попробуйте еще раз
             */
            const val ERR_GARBAGE_IS_CLEARING = 2005

            /**
             * MAIL:Уже производится перемещение диалогов, дождитесь окончания перемещения и попробуйте еще раз
             */
            const val ERR_CONTACT_IS_SWAPPING = 2006

            /**
             * MAIL:Сообщение не найдено
             */
            const val ERR_MESSAGE_NOT_FOUND = 2007

            /**
             * MAIL:Некорректный email
             */
            const val ERR_WRONG_EMAIL_FORMAT = 2008

            /**
             * MAIL:Отправка сообщений запрещена
             */
            const val ERR_MESSAGE_SEND_DENIED = 2009

            /**
             * MAIL:Попытка отправить дублирующее сообщение
             */
            const val ERR_DUP_MESSAGE = 2010

            /**
             * MAIL:Некорректный формат телефона
             */
            const val ERR_WRONG_PHONE_FORMAT = 2011
        }

        /**
         * REG codes run from 3001 to 3008, and their thousands digit 3 places any such number in
         * this group.
         */
        public object REG {
            /**
             * REG:Неверное значение контакта
             */
            const val ERR_WRONG_CONTACT = 3001

            /**
             * REG:Такой контакт уже используется для авторизации, воспользуйтесь паролем или восстановлением пароля
             */
            const val ERR_CONTACT_ALREADY_USED = 3002

            /**
             * REG:Такой контакт уже зарегистрирован
             */
            const val ERR_CONTACT_ALREADY_REGISTERED = 3003

            /**
             * REG:Превышен лимит восстановлений/регистраций с одного IP
             */
            const val ERR_IP_LIMIT_EXCEEDED = 3004

            /**
             * REG:Превышен лимит восстановлений/регистраций с одного домена
             */
            const val ERR_DOMAIN_LIMIT_EXCEEDED = 3005

            /**
             * REG:Запись активации не найдена
             */
            const val ERR_ACTIVATION_NOT_FOUND = 3006

            /**
             * REG:Не задан тип восстановления
             */
            const val ERR_RESTORE_TYPE_REQUIRED = 3007

            /**
             * REG:Неправильный код восстановления
             */
            const val ERR_WRONG_CODE = 3008
        }

        /**
         * Codes 4001 to 4007 are contiguous, but the two sync codes jump to 4012 and 4013. A range
         * check on 4001..4007 would miss them.
         */
        public object FRIENDS {
            /**
             * FRIENDS:Превышен лимит у пользователя
             */
            const val ERR_HIS_LIMIT_EXCEEDED = 4001

            /**
             * FRIENDS:Превышен ваш лимит предложений
             */
            const val ERR_YOUR_LIMIT_EXCEEDED = 4002

            /**
             * FRIENDS:Такое предложение уже есть
             */
            const val ERR_OFFER_EXISTS = 4003

            /**
             * FRIENDS:Уже дружим
             */
            const val ERR_ALREADY_FRIENDS = 4004

            /**
             * FRIENDS:Предложение заблокировано
             */
            const val ERR_OFFER_BLOCKED = 4005


            /**
             * FRIENDS:Друг не найден
             */
            const val ERR_FRIEND_NOT_FOUND = 4006

            /**
             * FRIENDS:Ожидающий пользователь не найден
             */
            const val ERR_PENDING_NOT_FOUND = 4007

            /**
             * FRIENDS:Пользователь отклонил запрос на синхронизацию контактов
             */
            const val ERR_SYNC_DECLINED = 4012

            /**
             * FRIENDS:Запрос на синхронизацию контактов не существует
             */
            const val ERR_SYNC_NOT_EXIST = 4013
        }

        /**
         * FORUM uses the 6000 block. ERR_COMMENT_NOT_FOUND (6001) and COMMENTS.ERR_NOT_FOUND
         * (19002) both describe a missing comment, so a check for one value does not catch the
         * other.
         */
        public object FORUM {
            /**
             * FORUM:Комментарий не найден
             */
            const val ERR_COMMENT_NOT_FOUND = 6001

            /**
             * FORUM:Топик не найден
             */
            const val ERR_TOPIC_NOT_FOUND = 6002

            /**
             * FORUM:Форум не найден
             */
            const val ERR_FORUM_NOT_FOUND = 6003

            /**
             * FORUM:Форум перемещён в мусорную корзину
             */
            const val ERR_FORUM_IN_GARBAGE = 6004

            /**
             * FORUM:Нужно сначала согласиться с правилами раздела
             */
            const val ERR_NEED_RULE_READ = 6005

        }

        /**
         * VOTING uses the 8000 block, with only 8001 and 8002 defined.
         */
        public object VOTING {
            /**
             * VOTING:Запись о голосании не найдена
             */
            const val ERR_VOTE_NOT_FOUND = 8001

            /**
             * VOTING:В данном типе голосования запрещён дизлайк
             */
            const val ERR_CANT_DISLIKE = 8002
        }

        /**
         * FILES codes have gaps: 9007, 9009 to 9012 and 9016 to 9018 are not defined here. Each
         * code must be matched by its own constant.
         */
        public object FILES {
            /**
             * FILES:Доступ к папке запрещён
             */
            const val ERR_DIR_ACCESS_DENIED = 9001

            /**
             * FILES:Файл не найден
             */
            const val ERR_FILE_NOT_FOUND = 9002

            /**
             * FILES:Разрешение для изображения не доступно
             */
            const val ERR_RESOLUTION_NOT_AVAILABLE = 9003

            /**
             * FILES:Неверный размер
             */
            const val ERR_WRONG_SIZE = 9004

            /**
             * FILES:Неправильный ключ конвертера видео файла
             */
            const val ERR_BAD_VIDEO_CONVERTER_KEY = 9005

            /**
             * FILES:Ошибка загрузки файла
             */
            const val ERR_UPLOAD_ERROR = 9006

            /**
             * FILES:Неверный тип файла
             */
            const val ERR_WRONG_TYPE = 9008

            /**
             * FILES:Невозможно загрузить картинку
             */
            const val ERR_CANT_LOAD_PIC = 9013

            /**
             * FILES:Невозможно загрузить файл по ссылке
             */
            const val ERR_CANT_LOAD_LINK = 9014

            /**
             * FILES:Коллекция не найдена
             */
            const val ERR_COLLECTION_NOT_FOUND = 9015

            /**
             * FILES:Поиск устарел
             */
            const val ERR_SEARCH_OUTDATED = 9019

        }

        /**
         * The thousands prefix here is two digits. For example, 19002 divided by 1000 gives 19, so
         * group detection by division must not assume a single digit.
         */
        public object COMMENTS {
            /**
             * COMMENTS:Некорректный id комментария
             */
            const val ERR_INVALID = 19001


            /**
             * COMMENTS:Комментарий не найден
             */
            const val ERR_NOT_FOUND = 19002


            /**
             * COMMENTS:Истекло время редактирования
             */
            const val ERR_EDIT_TIME = 19003
        }

        /**
         * The last API_CODE group, at 20001. AUTH_ERROR below sits outside API_CODE, and its 7
         * equals COMMON.ERR_OFTEN_OPERATION, so the object a value is checked against decides what
         * it means.
         */
        public object JOURNAL {
            /**
             * JOURNAL:Запись не найдена
             */
            const val ERR_RECORD_NOT_FOUND = 20001
        }
    }

    /**
     * Ошибка с телефоном:
     */
    public object AUTH_ERROR {
        /**
         * Требуются последние цифры телефона
         */
        const val LAST_PHONE_DIGITS_REQUIRED = 7
    }

}

/*
 * Builds a Compose form that creates a product, or edits one when a product JSON object is passed.
 * Each field's state is seeded from that JSON and keyed to its id. Categories load once, and the
 * attribute list reloads whenever the chosen category changes. Attribute values from the text
 * fields and the option dialog go into one shared specs map. Gallery photos are prepared against a
 * shared byte budget and held in memory. Save checks title, category, price and stock, then calls
 * ApiClient.saveProduct and runs onSaved on success.
 */
package ru.zenlevio.master.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.zenlevio.master.network.ApiClient

/**
 * Byte budget for the photos of one gallery pick; each photo is prepared against whatever is left
 * after the photos before it.
 */
internal const val productPhotoBudget = 8_323_072

/** Готовит одно выбранное фото в пределах оставшегося бюджета байтов. */
private fun prepareProductPhotoBytes(context: Context, uri: Uri, remainingBytes: Int): Result<ApiClient.ProductPhoto> =
    readPickedPhotos(productPhotoBudget - remainingBytes, listOf(uri), context).firstOrNull()
        ?.let { Result.success(it) }
        ?: Result.failure(IllegalArgumentException("Фото не добавлено. Поддерживаются JPG, PNG и WEBP. Общий размер — до 7,9 МБ."))

// Reads the product's "specs" object, skipping keys whose value is JSON null.
private fun readSpecs(product: JSONObject?): Map<String, String> {
  // A null product, or a missing or non-object "specs" value, gives an empty map.
  val o = product?.optJSONObject("specs") ?: return emptyMap()
  // optString renders non-string values as text, so a numeric 5 becomes "5".
  return o
      .keys()
      .asSequence()
      .filterNot { o.isNull(it) }
      .associateWith { o.optString(it) }
}

/**
 * A null product means create mode, and onSaved falls back to onBack when the caller gives no
 * separate handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddProductScreen(
  token: String,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
  product: JSONObject? = null,
  onSaved: () -> Unit = onBack,
) {
  // getLong throws JSONException if an edited product lacks "id", so edit mode requires that
  // field.
  val productId = product?.getLong("id")
  val isEdit = productId != null
  // Keying remember on productId reseeds every keyed field when a different product is shown.
  var title by remember(productId) { mutableStateOf(product?.optString("title").orEmpty()) }
  // optLong yields 0 for a missing key, so only positive ids count as a preselected category.
  var categoryId by remember(productId) { mutableStateOf(product?.optLong("category_id")?.takeIf { it > 0 }) }
  // Not keyed: the category list survives a product change and is filled by the first effect
  // below.
  var categories by remember { mutableStateOf<List<Pair<Long, String>>>(emptyList()) }
  var shortDesc by remember(productId) { mutableStateOf(product?.optString("short_desc").orEmpty()) }
  var description by remember(productId) { mutableStateOf(product?.optString("description").orEmpty()) }
  // optDouble gives NaN for a missing price, which isFinite drops; 100.0 becomes 1E+2 after
  // stripTrailingZeros and prints as "100" via toPlainString.
  var priceText by remember(productId) { mutableStateOf((product?.optDouble("price")?.takeIf { it.isFinite() }?.let { BigDecimal.valueOf(it) }?.stripTrailingZeros()?.toPlainString()).orEmpty()) }
  // Edit mode shows 0 when stock is missing, while a new product starts at "1".
  var stockText by remember(productId) { mutableStateOf(product?.optInt("stock")?.toString() ?: "1") }
  var attributes by remember { mutableStateOf<List<AttributeField>>(emptyList()) }
  var specs by remember(productId) { mutableStateOf(readSpecs(product)) }
  // Holds only newly picked photos; the product's current photos are never loaded here.
  var photos by remember(productId) { mutableStateOf<List<ApiClient.ProductPhoto>>(emptyList()) }
  var isUploadingPhotos by remember { mutableStateOf(false) }
  var isSaving by remember { mutableStateOf(false) }
  var showCategoryDialog by remember { mutableStateOf(false) }
  var errorMessage by remember { mutableStateOf<String?>(null) }
  // Counts the "photos" array if it is non-empty, otherwise 1 for a non-blank legacy "photo"
  // string, otherwise 0.
  val existingPhotoCount = product?.optJSONArray("photos")?.length()?.takeIf { it > 0 }
      ?: if (product?.optString("photo").isNullOrBlank()) 0 else 1
  // A non-null key opens the option dialog at the end, as long as that key exists in the current
  // attributes.
  var selectedAttributeKey by remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()
  val context = LocalContext.current

  // Runs once for this screen instance; on failure the list stays empty and the category label
  // shows the placeholder.
  LaunchedEffect(Unit) {
    ApiClient.getCategories(token).onSuccess { body ->
      val root = JSONObject(body)
      val arr = root.getJSONArray("categories")
      val list = mutableListOf<Pair<Long, String>>()
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        list.add(o.getLong("id") to o.getString("name"))
      }
      categories = list
    }
  }

  // Restarts on every category change, which cancels any attribute request still in flight for the
  // previous category.
  LaunchedEffect(categoryId) {
    if (categoryId == null) {
      attributes = emptyList()
      return@LaunchedEffect
    }
    // The delegated var cannot be smart-cast, hence the assertion after the null check.
    ApiClient.getAttributes(categoryId!!).onSuccess { body ->
      val root = JSONObject(body)
      val arr = root.getJSONArray("attributes")
      val list = mutableListOf<AttributeField>()
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        val key = o.getString("key")
        val label = o.getString("label")
        val attrType = o.getString("attr_type")
        // Attributes without "options" get an empty list, which the form renders as a free-text
        // field.
        val options = if (o.has("options")) {
          val optionsArr = o.getJSONArray("options")
          (0 until optionsArr.length()).map { optionsArr.getString(it) }
        } else {
          emptyList()
        }
        list.add(AttributeField(key = key, label = label, type = attrType, options = options))
      }
      attributes = list
    }
  }

  // Opens the system picker for multiple items; the callback receives the chosen URIs in order.
  val galleryLauncher =
      rememberLauncherForActivityResult(
          ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        isUploadingPhotos = true
        // The pick replaces the earlier photos, so it starts from the whole budget, which shrinks
        // with each prepared photo: if the first photo takes 3_000_000 bytes, the second is
        // prepared against the remaining budget minus 3_000_000.
        var totalBytes = 0
        scope.launch {
          errorMessage = null
          val nextPhotos = mutableListOf<ApiClient.ProductPhoto>()
          for (uri in uris) {
            // A failure on any photo aborts the whole batch, so photos prepared earlier in this
            // pick are dropped and the previous photos stay.
            val prepared =
                prepareProductPhotoBytes(context, uri, productPhotoBudget - totalBytes).getOrElse { e ->
                  errorMessage = e.message ?: "Ошибка обработки фото"
                  isUploadingPhotos = false
                  return@launch
                }
            totalBytes += prepared.bytes.size
            nextPhotos.add(prepared)
          }
          // Replaces rather than appends, so each pick supersedes the previous selection.
          photos = nextPhotos
          isUploadingPhotos = false
        }
      }

  // System back is ignored while saving or uploading, matching the disabled top-bar arrow.
  BackHandler {
    if (!isSaving && !isUploadingPhotos) onBack()
  }

  Scaffold(
      modifier = modifier,
      topBar = {
        TopAppBar(
            title = {
              Text(if (isEdit) "Редактировать товар" else "Новый товар")
            },
            navigationIcon = {
              IconButton(onClick = onBack, enabled = !isSaving && !isUploadingPhotos) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
              }
            },
        )
      },
  ) { paddingValues ->
    LazyColumn(
        modifier =
            Modifier.fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      item {
        OutlinedTextField(
          value = title,
          onValueChange = { title = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Название") },
          singleLine = true
        )
      }
      item {
        // Falls back to the placeholder while categories are still loading or when the id is not
        // in the list.
        val categoryName = categories.find { it.first == categoryId }?.second ?: "— выберите —"
        OutlinedButton(onClick = { showCategoryDialog = true }, modifier = Modifier.fillMaxWidth()) {
          Text("Категория: $categoryName")
        }
      }
      // The header and fields appear only after attributes for the chosen category have loaded.
      if (attributes.isNotEmpty()) {
        item { Text("Характеристики", style = MaterialTheme.typography.titleMedium) }
        items(attributes) { field ->
          val value = specs[field.key].orEmpty()
          // Option-based attributes open the selection dialog; all others are edited inline as
          // text.
          if (field.options.isNotEmpty()) {
            OutlinedButton(onClick = { selectedAttributeKey = field.key }, modifier = Modifier.fillMaxWidth()) {
              Text("${field.label}: ${value.ifEmpty { "—" }}")
            }
          } else {
            OutlinedTextField(
              value = value,
              onValueChange = { specs = specs + (field.key to it) },
              modifier = Modifier.fillMaxWidth(),
              label = { Text(field.label) },
              singleLine = true
            )
          }
        }
      }
      item {
        OutlinedTextField(
          value = shortDesc,
          onValueChange = { shortDesc = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Краткое описание") },
          singleLine = false
        )
      }
      item {
        OutlinedTextField(
          value = description,
          onValueChange = { description = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Описание") },
          singleLine = false,
          minLines = 3
        )
      }
      item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          OutlinedTextField(
            value = priceText,
            onValueChange = { priceText = it.filter { c -> c in '0'..'9' || c == '.' || c == ',' } },
            modifier = Modifier.weight(1f),
            label = { Text("Цена") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
          )
          OutlinedTextField(
            value = stockText,
            onValueChange = { stockText = it.filter { c -> c.isDigit() } },
            modifier = Modifier.weight(1f),
            label = { Text("Остаток") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
          )
        }
      }
      item {
        Text("Фото", style = MaterialTheme.typography.titleMedium)
        // The replacement notice appears only in edit mode when the card already has photos.
        if (isEdit && existingPhotoCount > 0) {
          Text(
            "В карточке: $existingPhotoCount. Новые фото заменят текущие.",
            style = MaterialTheme.typography.bodyMedium
          )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The MIME filter limits the picker to images.
        Button(
          onClick = { galleryLauncher.launch("image/*") },
          modifier = Modifier.fillMaxWidth(),
          enabled = !isSaving && !isUploadingPhotos,
          colors =
              ButtonDefaults.buttonColors(
                  containerColor = Color(0xFFF5B800))
        ) {
          Text("Выбрать из галереи")
        }
      }
      // Clearing drops only the newly picked photos; the product's existing ones are unaffected.
      if (photos.isNotEmpty()) {
        item {
          Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
          ) {
            Text("Новых фото: ${photos.size}", modifier = Modifier.weight(1f))
            TextButton(onClick = { photos = emptyList() }, enabled = !isSaving && !isUploadingPhotos) {
              Text("Очистить")
            }
          }
        }
      }
      errorMessage?.let { msg ->
        item { Text(msg, color = MaterialTheme.colorScheme.error) }
      }
      item {
        Button(
          onClick = {
            val cat = categoryId
            val price = priceText.replace(',', '.').toDoubleOrNull()?.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0 }
            val stock = stockText.toIntOrNull()
            if (title.isBlank() || cat == null || price == null || stock == null || stock < (if (isEdit) 0 else 1)) {
              errorMessage = "Проверьте название, категорию, цену и остаток"
              return@Button
            }
            isSaving = true
            errorMessage = null
            scope.launch {
              val result =
                  if (!isEdit) {
                    ApiClient.saveProduct(
                        token, title.trim(), cat, shortDesc.trim(), description.trim(), price, stock, JSONObject(specs).toString(), photos)
                  } else {
                    // isEdit is true only when productId is non-null, which is what the assertion
                    // relies on.
                    ApiClient.saveProduct(
                        token = token,
                        productId = productId!!,
                        title = title.trim(),
                        categoryId = cat,
                        shortDesc = shortDesc.trim(),
                        description = description.trim(),
                        price = price,
                        stock = stock,
                        specsJson = JSONObject(specs).toString(),
                        photos = photos,
                    )
                  }
              // On success onSaved runs before isSaving is cleared; on failure the server message,
              // or a fallback, is shown above the button.
              result
                .onSuccess {
                  onSaved()
                }
                .onFailure { errorMessage = it.message ?: "Не удалось сохранить товар" }
              isSaving = false
            }
          },
          modifier = Modifier.fillMaxWidth(),
          enabled = !isSaving && !isUploadingPhotos
        ) {
          // While saving, the spinner replaces the label.
          if (isSaving) CircularProgressIndicator(modifier = Modifier.size(24.dp))
          else Text(if (isEdit) "Сохранить изменения" else "Добавить товар")
        }
      }
    }
  }

  // Choosing a category closes the dialog; the Close button and dismissal leave the selection
  // unchanged.
  if (showCategoryDialog) {
    AlertDialog(onDismissRequest = { showCategoryDialog = false }, confirmButton = {
      TextButton(onClick = { showCategoryDialog = false }) { Text("Закрыть") }
    }, title = { Text("Категория") }, text = {
      LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
      ) {
        items(categories) { (id, name) ->
          TextButton(
            onClick = {
              if (categoryId != id) {
                attributes = emptyList()
                specs = emptyMap()
              }
              categoryId = id
              showCategoryDialog = false
            },
            modifier = Modifier.fillMaxWidth()
          ) {
            Text(name)
          }
        }
      }
    })
  }

  // Resolves to null when nothing is selected or the key is no longer in the current attributes,
  // for example after a category change, which hides the dialog.
  val openField = attributes.find { it.key == selectedAttributeKey }
  if (openField != null) {
    AlertDialog(
      onDismissRequest = { selectedAttributeKey = null },
      confirmButton = {
        TextButton(onClick = { selectedAttributeKey = null }) { Text("Отмена") }
      },
      title = { Text(openField.label) },
      text = {
        LazyColumn(
          modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp),
          verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
          // "Not specified" removes the key from specs instead of storing an empty value.
          item {
            TextButton(
              onClick = {
                specs = specs.toMutableMap().also { it.remove(openField.key) }
                selectedAttributeKey = null
              },
              modifier = Modifier.fillMaxWidth())
            {
              Text("— не указано —")
            }
          }
          // Choosing an option stores it under the attribute key and closes the dialog.
          items(openField.options) { option ->
            TextButton(
              onClick = {
                specs = specs + (openField.key to option)
                selectedAttributeKey = null
              },
              modifier = Modifier.fillMaxWidth()
            ) {
              Text(option)
            }
          }
        }
      })
  }
}
